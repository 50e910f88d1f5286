/*
 * Keeps a local list of channel notices in shared preferences and syncs it with one remote
 * endpoint. revisar fetches the current notices on a single background thread and replaces the
 * stored list with them. It then raises a system notification for each unread notice whose id
 * isn't yet in the seen set, and refreshes the launcher badge on the main thread. marcarLeidos and
 * borrar change the stored list, badge and notifications at once, then queue a JSON POST through
 * mandar on the same thread, so network calls run one at a time in submission order. Callbacks
 * from network work are posted to the main looper, also after failures.
 */
package cl.lormenex.rolalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Avisos del canal para el visor.
 */
object Avisos {

    /**
     * Every request goes to this endpoint: a GET with query parameters for revisar, and a POST
     * with a JSON body for the other actions.
     */
    private const val URL_AVISOS = "https://avisos.example/api/avisos.php"
    private const val LLAVE = "CLAVE_AVISOS"
    private const val CANAL = "avisos_rolatv"
    /**
     * Notification ids are BASE_ID plus the notice id, so notice 7 becomes 2007. notificar,
     * marcarLeidos and borrar all use this offset, so they cancel the same id that was posted.
     */
    private const val BASE_ID = 2000

    private const val KEY_LISTA = "avisos_lista"
    /**
     * Holds the ids, as strings, of notices already notified. The set only grows, so a notice id
     * is notified at most once while these preferences persist, even if it is fetched again.
     */
    private const val KEY_VISTOS = "avisos_vistos"
    private const val KEY_APARATO = "avisos_aparato"

    /**
     * Mirrors one JSON entry. leido travels as 1 or 0 both in the stored copy and in the server
     * reply.
     */
    data class Aviso(
        val id: Int,
        val titulo: String,
        val cuerpo: String,
        val tipo: String,
        val enlace: String,
        val creado: Long,
        val leido: Boolean = false,
    )

    // Un solo hilo propio para la red.
    private val hilo: ExecutorService = Executors.newSingleThreadExecutor()
    // Para entregar resultados en el hilo principal.
    private val enPantalla = Handler(Looper.getMainLooper())

    /**
     * All state lives in this one private preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("rolalive_prefs", Context.MODE_PRIVATE)

    /**
     * Returns a stable device id: the stored one if present, otherwise the platform ANDROID_ID. It
     * is persisted on the first call, so later calls and requests reuse it.
     */
    private fun aparato(context: Context): String {
        val g = prefs(context)
        val guardado = g.getString(KEY_APARATO, "") ?: ""
        if (guardado.isNotBlank()) return guardado
        val ssaid = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }
        /**
         * A blank id, or the one listed value, is replaced by a random UUID with its dashes
         * removed.
         */
        val id = if (ssaid.isBlank() || ssaid == "9774d56d682e549c") {
            UUID.randomUUID().toString().replace("-", "")
        } else ssaid
        g.edit().putString(KEY_APARATO, id).apply()
        return id
    }

    /** Avisos guardados en el aparato. */
    fun guardados(context: Context): List<Aviso> {
        val txt = prefs(context).getString(KEY_LISTA, "") ?: ""
        if (txt.isBlank()) return emptyList()
        // Malformed stored JSON yields an empty list instead of an exception, and missing fields
        // fall back to the opt defaults (0 or an empty string).
        return try {
            val arr = JSONArray(txt)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Aviso(o.optInt("id"), o.optString("titulo"), o.optString("cuerpo"),
                    o.optString("tipo"), o.optString("enlace"), o.optLong("creado"),
                    o.optInt("leido") == 1)
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Counts from the stored list only; it makes no network call.
     */
    fun sinLeer(context: Context): Int = guardados(context).count { !it.leido }

    /**
     * Overwrites the whole stored list. apply() writes to disk asynchronously, but later reads of
     * the same preferences in this process already see the new value.
     */
    private fun guardar(context: Context, lista: List<Aviso>) {
        val arr = JSONArray()
        lista.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("titulo", it.titulo)
                    .put("cuerpo", it.cuerpo).put("tipo", it.tipo)
                    .put("enlace", it.enlace).put("creado", it.creado)
                    .put("leido", if (it.leido) 1 else 0)
            )
        }
        prefs(context).edit().putString(KEY_LISTA, arr.toString()).apply()
    }

    /** Pide los avisos vigentes, notifica los nuevos y actualiza el globito. */
    fun revisar(context: Context, alTerminar: (sinLeer: Int) -> Unit = {}) {
        hilo.execute {
            var conn: HttpURLConnection? = null
            try {
                // The device id is read on the background thread, so its first-time generation may
                // happen here.
                val url = "$URL_AVISOS?clave=$LLAVE&app=visor&aparato=${aparato(context)}"
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                // A 4xx or 5xx status makes inputStream throw, which lands in the outer catch.
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val lista = try {
                    val j = JSONObject(json)
                    // A reply without ok true is treated like unparseable JSON: the stored data
                    // stays untouched, and the callback gets the stored unread count.
                    if (!j.optBoolean("ok")) throw IllegalStateException("respuesta mala")
                    val arr = j.optJSONArray("avisos") ?: JSONArray()
                    (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        Aviso(o.optInt("id"), o.optString("titulo"), o.optString("cuerpo"),
                            o.optString("tipo"), o.optString("enlace"), o.optLong("creado"),
                            o.optInt("leido") == 1)
                    }
                } catch (_: Exception) {
                    enPantalla.post { alTerminar(sinLeer(context)) }
                    // Returns only from the executor lambda, skipping guardar, so a bad reply
                    // never wipes the stored list.
                    return@execute
                }
                // The server's list replaces the local one entirely, so notices missing from the
                // reply disappear locally.
                guardar(context, lista)
                // Notificar solo los que aún no se pintaron.
                val vistos = prefs(context).getStringSet(KEY_VISTOS, emptySet())!!.toMutableSet()
                // For example, fetched ids 1 and 2 unread and 3 read, with seen set {"1"}: nuevos
                // is [2], the seen set becomes {"1","2"}, and sinLeer is 2.
                val nuevos = lista.filter { !it.leido && !vistos.contains(it.id.toString()) }
                nuevos.forEach { vistos.add(it.id.toString()) }
                prefs(context).edit().putStringSet(KEY_VISTOS, vistos).apply()
                val sinLeer = lista.count { !it.leido }
                // Notifications and the badge are shown on the main thread, only after the list
                // and the seen set are saved.
                enPantalla.post {
                    nuevos.forEach { notificar(context, it, sinLeer) }
                    globito(context, sinLeer)
                    alTerminar(sinLeer)
                }
            } catch (_: Exception) {
                // Sin red o fallo: tal cual estaba.
                enPantalla.post { alTerminar(sinLeer(context)) }
            } finally {
                conn?.disconnect()
            }
        }
    }

    // Marca todos los avisos como leídos, aquí y en el servidor, y quita sus notificaciones.
    fun marcarLeidos(context: Context, alTerminar: () -> Unit = {}) {
        // The body carries no ids; the action covers every notice for this device.
        val cuerpo = JSONObject()
            .put("clave", LLAVE).put("app", "visor")
            .put("aparato", aparato(context))
            .put("accion", "leido_todo")
            .toString()
        // Sus notificaciones se quitan también.
        val previos = guardados(context)
        // En el aparato quedan todos como leídos.
        val ahora = previos.map { it.copy(leido = true) }
        // Local state, badge and notifications change before the server call, so the screen
        // updates even if the POST later fails.
        guardar(context, ahora)
        globito(context, 0)
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Only notices in the stored list are cancelled, using the same BASE_ID offset as
            // notificar.
            previos.forEach { nm.cancel(BASE_ID + it.id) }
        } catch (_: Exception) { }
        mandar(cuerpo, alTerminar)
    }

    /** Borra solo estos avisos. */
    fun borrar(context: Context, ids: List<Int>, alTerminar: () -> Unit = {}) {
        // An empty list calls back immediately on the caller's thread and sends nothing.
        if (ids.isEmpty()) { alTerminar(); return }
        val idsSet = ids.toSet()
        // Ids not present locally are still sent to the server, and their notification ids are
        // still cancelled.
        val lista = guardados(context).filter { it.id !in idsSet }
        guardar(context, lista)
        // The badge shows the unread count of what remains; removing one unread notice out of
        // three unread leaves 2.
        globito(context, lista.count { !it.leido })
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            ids.forEach { nm.cancel(BASE_ID + it) }
        } catch (_: Exception) { }
        val arr = JSONArray()
        ids.forEach { arr.put(it) }
        val cuerpo = JSONObject()
            .put("clave", LLAVE).put("app", "visor")
            .put("aparato", aparato(context))
            .put("accion", "borrar").put("ids", arr)
            .toString()
        mandar(cuerpo, alTerminar)
    }

    /**
     * Sends a POST on the shared thread and swallows any error. The status code is read only to
     * complete the exchange.
     */
    private fun mandar(cuerpo: String, alTerminar: () -> Unit) {
        hilo.execute {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(URL_AVISOS).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10000
                    readTimeout = 10000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                conn.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
                conn.responseCode // la petición sale aunque no leamos la respuesta
            } catch (_: Exception) { } finally {
                conn?.disconnect()
                // This sits in finally, so the callback runs on the main thread whether the
                // request succeeded or not.
                enPantalla.post { alTerminar() }
            }
        }
    }

    // ---------- globito + notificación ----------

    private fun crearCanal(context: Context) {
        // Channels exist only from API 26; older versions build the notification without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Creating a channel with an id that already exists doesn't duplicate it, so calling this
        // before every notification is harmless.
        val canal = NotificationChannel(
            CANAL, "Avisos del canal", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Programas, partidos y novedades del canal."
            setShowBadge(true)
        }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(canal)
    }

    private fun notificar(context: Context, aviso: Aviso, total: Int) {
        try {
            crearCanal(context)
            // Using the notice id as the request code gives each notice its own PendingIntent
            // instead of all of them sharing one.
            val abrir = PendingIntent.getActivity(
                context, aviso.id,
                Intent(context, AvisosActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(context, CANAL) else @Suppress("DEPRECATION") Notification.Builder(context)
            b.setContentTitle(aviso.titulo).setContentText(aviso.cuerpo)
                .setStyle(Notification.BigTextStyle().bigText(aviso.cuerpo))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true).setContentIntent(abrir)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Every notification from one revisar call carries the same total unread count.
                b.setNumber(total)
                b.setBadgeIconType(Notification.BADGE_ICON_SMALL)
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(BASE_ID + aviso.id, b.build())
        } catch (_: Exception) { }
    }

    // Totalmente en silencio: manda a cada tele su forma de ponerle el número al ícono.
    // Si la tele ignora los avisos, simplemente no los lee y no pasa nada.
    fun globito(context: Context, cuantos: Int) {
        // Needs the class name of the launcher activity; without one, no badge update is sent at
        // all.
        var clase = ""
        try {
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            clase = launch?.component?.className ?: ""
        } catch (_: Exception) { }
        if (clase.isBlank()) return
        val paquete = context.packageName

        // 1) Estándar
        enviar(context, Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
            putExtra("badge_count", cuantos)
            putExtra("badge_count_package_name", paquete)
            putExtra("badge_count_class_name", clase)
        })
        // 2) Samsung
        enviar(context, Intent("com.sec.intent.action.BADGE_COUNT_UPDATE").apply {
            putExtra("badge_count", cuantos)
            putExtra("badge_count_package_name", paquete)
            putExtra("badge_count_class_name", clase)
        })
        // 3) Sony
        enviar(context, Intent("com.sonyericsson.home.action.UPDATE_BADGE").apply {
            putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", paquete)
            putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", clase)
            putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", cuantos.toString())
            // This format takes the count as text and hides the badge when the count is 0.
            putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", cuantos > 0)
        })
        // 4) Huawei (su propio proveedor)
        try {
            val extra = Bundle().apply {
                putString("package", paquete)
                putString("class", clase)
                putInt("badgenumber", cuantos)
            }
            // Goes through a content provider call rather than a broadcast. If the provider isn't
            // present, the call throws and the error is ignored.
            context.contentResolver.call(
                Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge", null, extra
            )
        } catch (_: Exception) { }
    }

    /**
     * Swallows any failure, so one rejected broadcast doesn't stop the later ones.
     */
    private fun enviar(context: Context, intent: Intent) {
        try { context.sendBroadcast(intent) } catch (_: Exception) { }
    }
}

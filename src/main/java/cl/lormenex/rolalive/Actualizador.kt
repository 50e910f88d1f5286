/*
 * Checks a remote JSON endpoint for a newer build and, if the user accepts, downloads the APK and
 * installs it through a PackageInstaller session. revisar fetches and parses the JSON on a
 * background thread and hands the result back on the main thread; ofrecer turns that result into a
 * dialog; bajarEInstalar checks the install permission, streams the file while showing progress,
 * then calls instalar, which writes and commits the session. The one-thread executor runs network
 * and file work away from the UI thread. The main-thread Handler carries every dialog change back
 * to the UI thread.
 */
package cl.lormenex.rolalive

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Auto-actualizacion dentro de la app.
 *
 * Flujo:
 *  1) Consulta la web de versiones.
 *  2) Si la web publica una versionCode mayor que la instalada, ofrece
 *     un cuadro de dialogo; al aceptar baja el APK y lo instala con
 *     PackageInstaller.
 */
object Actualizador {

    private const val URL_VERSION = "https://actualizaciones.example/descargas/version.php?app="
    private const val ARCHIVO = "RolaTV-nueva.apk"
    private const val KEY_SALTAR = "actualizacion_saltada"

    /**
     * With a single thread, a version check and a download that are queued together run one after
     * the other, never at the same time.
     */
    private val hilo = Executors.newSingleThreadExecutor()
    /**
     * Posting through this handler keeps callbacks and dialog updates on the UI thread, where
     * Android requires them.
     */
    private val enPantalla = Handler(Looper.getMainLooper())

    /**
     * Built from the JSON with opt* calls, so a missing key becomes an empty string or 0 instead
     * of an error.
     */
    data class Novedad(
        val version: String,
        val code: Int,
        val notas: String,
        val apk: String,
        val tamano: Long
    )

    /** Consulta la web SIN tocar la pantalla. Entrega null si no hay o si falla. */
    fun revisar(alTerminar: (Novedad?) -> Unit) {
        hilo.execute {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(URL_VERSION + "visor").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }
                val texto = conn.inputStream.bufferedReader().use { it.readText() }
                val j = JSONObject(texto)
                val n = Novedad(
                    j.optString("version"),
                    j.optInt("code"),
                    j.optString("notas"),
                    j.optString("apk"),
                    j.optLong("tamano")
                )
                // Offers the update only for a strictly higher code with an https link. For
                // example, with 41 installed, a published 42 with an https link is offered, while
                // a published 41, or an http link, gives null.
                val hay = n.code > BuildConfig.VERSION_CODE && n.apk.startsWith("https://")
                // On the success and the failure path alike, alTerminar is called exactly once,
                // and always on the main thread.
                enPantalla.post { alTerminar(if (hay) n else null) }
            } catch (_: Exception) {
                enPantalla.post { alTerminar(null) }
            } finally { conn?.disconnect() }
        }
    }

    /**
     * Usuario final: revisa y, si hay version nueva, ofrece el cuadro.
     * Si el usuario pidio que-no la misma version, se calla.
     */
    fun ofrecer(a: Activity) {
        // The callback runs later on the main thread, so the activity may already be finishing by
        // then; in that case no dialog is shown.
        revisar { n ->
            if (n == null || a.isFinishing) return@revisar
            val prefs = a.getSharedPreferences("rolalive_prefs", Activity.MODE_PRIVATE)
            // Only the declined code is stored, so a later release with a different code brings
            // the dialog back.
            if (prefs.getInt(KEY_SALTAR, 0) == n.code) return@revisar
            val cuerpo = StringBuilder(
                "Está disponible la versión ${n.version}.\n" +
                "Tú tienes la ${BuildConfig.VERSION_NAME}."
            )
            if (n.notas.isNotBlank()) cuerpo.append("\n\n").append(n.notas)
            if (n.tamano > 0) {
                // Integer division truncates. For example, 15,728,640 bytes shows as 15 MB, and
                // anything under 1 MB shows as 0 MB.
                val mb = n.tamano / 1024 / 1024
                cuerpo.append("\n\nPesa ").append(mb).append(" MB.")
            }
            AlertDialog.Builder(a)
                .setTitle("Hay una versión nueva")
                .setMessage(cuerpo.toString())
                .setPositiveButton("Actualizar ahora") { _, _ -> bajarEInstalar(a, n) }
                .setNegativeButton("Ahora no") { _, _ ->
                    prefs.edit().putInt(KEY_SALTAR, n.code).apply()
                }
                .show()
        }
    }

    // ---- interno ----

    private fun puedeInstalar(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || c.packageManager.canRequestPackageInstalls()

    /** Abre la pantalla del sistema para dar el permiso de instalar. */
    private fun pedirPermisoInstalar(a: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return   // en versiones viejas no se pide
        try {
            a.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + a.packageName))
            )
        } catch (_: Exception) {
            // Respaldo: el panel general de Ajustes.
            try { a.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {}
        }
    }

    private fun bajarEInstalar(a: Activity, n: Novedad) {
        // Falta el permiso: se explica y se ofrece ir a Ajustes.
        if (!puedeInstalar(a)) {
            // Nothing retries on its own. After granting the permission, the user must tap
            // Actualizar again to reach the download.
            AlertDialog.Builder(a)
                .setTitle("Falta un permiso")
                .setMessage("Android pide permitir que RolaTV instale " +
                    "aplicaciones. Te llevo a esa pantalla: activa el " +
                    "permiso y vuelve a tocar Actualizar.")
                .setPositiveButton("Ir a Ajustes") { _, _ ->
                    pedirPermisoInstalar(a)
                }
                .setNegativeButton("Ahora no", null)
                .show()
            return
        }
        // Not cancelable, so the user cannot close it during the download; only the code below
        // dismisses it.
        val cuadro = AlertDialog.Builder(a)
            .setTitle("Bajando la versión nueva")
            .setMessage("0%")
            .setCancelable(false)
            .create()
        cuadro.show()

        hilo.execute {
            var conn: HttpURLConnection? = null
            try {
                val destino = File(a.getExternalFilesDir(null), ARCHIVO)
                // Removes any leftover file from an earlier attempt before the new download
                // starts.
                if (destino.exists()) destino.delete()
                conn = (URL(n.apk).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                // Prefers the size published in the JSON. If that is 0 and the server sends no
                // length, contentLength is -1, total stays at or below 0, and the dialog stays at
                // 0%.
                val total = if (n.tamano > 0) n.tamano else conn.contentLength.toLong()
                var hecho = 0L
                var ultimoPct = -1
                conn.inputStream.use { ins ->
                    FileOutputStream(destino).use { out ->
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val leido = ins.read(buf)
                            if (leido <= 0) break
                            out.write(buf, 0, leido)
                            hecho += leido
                            if (total > 0) {
                                // For example, 4,194,304 bytes done of 8,388,608 gives 50. A post
                                // happens only when the whole percent changes, not once per 16 KB
                                // chunk.
                                val pct = (hecho * 100 / total).toInt()
                                if (pct != ultimoPct) {
                                    ultimoPct = pct
                                    enPantalla.post { cuadro.setMessage("$pct%") }
                                }
                            }
                        }
                    }
                }
                // An empty file counts as a failure and goes to the error dialog.
                if (destino.length() <= 0) throw IllegalStateException("quedó vacío")
                enPantalla.post { cuadro.setMessage("Abriendo el instalador…") }
                // Runs on the background thread, so writing the session does not block the UI.
                instalar(a, destino)
                // PackageInstaller abre la confirmacion en pantalla; se
                // cierra el aviso de espera sin insistir.
                enPantalla.postDelayed({
                    // Dismiss can throw if the activity's window is already gone; the error is
                    // ignored.
                    try { cuadro.dismiss() } catch (_: Exception) {}
                }, 2500)
            } catch (_: Exception) {
                // Any exception from the network, the file or the session write ends up here and
                // shows one generic error dialog.
                enPantalla.post {
                    try { cuadro.dismiss() } catch (_: Exception) {}
                    AlertDialog.Builder(a)
                        .setTitle("No se pudo bajar")
                        .setMessage("Revisa tu internet y vuelve a intentarlo.")
                        .setPositiveButton("Listo", null)
                        .show()
                }
            } finally { conn?.disconnect() }
        }
    }

    /** Instala el APK con una sesion de PackageInstaller; el resultado llega a ReceptorInstalacion. */
    private fun instalar(c: Context, archivo: File) {
        val instalador = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        // The session id is also used below as the PendingIntent request code, so each session
        // gets its own broadcast.
        val idSesion = instalador.createSession(params)
        instalador.openSession(idSesion).use { sesion ->
            try {
                archivo.inputStream().use { entrada ->
                    sesion.openWrite("apk", 0, archivo.length()).use { salida ->
                        entrada.copyTo(salida, 16 * 1024)
                        // Flushes the written bytes to storage before commit reads them.
                        sesion.fsync(salida)
                    }
                }
            } catch (e: Exception) {
                // la sesion a medio escribir no queda guardada en el equipo
                sesion.abandon()
                throw e
            }
            val aviso = Intent(c, ReceptorInstalacion::class.java)
            val banderas =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendiente = PendingIntent.getBroadcast(c, idSesion, aviso, banderas)
            // Commit hands the session to the system and returns right away; the use block then
            // closes this client-side handle.
            sesion.commit(pendiente.intentSender)
        }
    }
}

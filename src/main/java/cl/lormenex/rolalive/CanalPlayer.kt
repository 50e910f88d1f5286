package cl.lormenex.rolalive

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Motor del aire del canal.
 *
 * Modos: EN VIVO · PROGRAMACIÓN · EN PAUSA · EN ESPERA.
 * Reglas:
 *  - Línea directa encendida → transmite en vivo.
 *  - Pausa marcada → se detiene hasta 3,5 min; luego programación o espera.
 *  - Sin vivo, con programación → se reproduce.
 *  - Sin vivo, sin programación → "En espera" (loop).
 *  - Tras 6 fallas seguidas del vivo, se lo deja de lado 20 s.
 */
class CanalPlayer(
    private val ctx: Context,
    private val playerView: PlayerView,
    private val onCambio: () -> Unit,
) {

    /** Modo actual: "vivo", "programa", "pausa", "espera" o "" al iniciar. */
    var modo = ""
        private set
    var estado = 0            // 1 en vivo · 2 en pausa · otro: sin vivo
        private set
    var silenciado = false
        private set

    val sonando: Boolean get() = player?.isPlaying == true

    private val h = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var senal: String = ""    // URL crudo de la programación
    private var progAlt: String = ""
    private var ticks = 0
    private var liberado = false
    // en el fondo, los reintentos y respuestas pendientes preparan sin reproducir
    private var enFondo = false

    // tolerancia contra micro-cortes del flujo en vivo
    private var fallasVivo = 0
    private var vivoCaidoHasta = 0L
    // la señal alternativa se prueba una sola vez por programa
    private var usandoAlt = false
    // modo pausa: dura hasta 3,5 min antes de pasar a la programación
    private var pausaDesde = 0L
    private var pausaVencida = false

    // consulta periódica: estado cada 5 s, programación cada ~30 s
    private val sonda: Runnable = object : Runnable {
        override fun run() {
            leerEstado()
            // Programación is polled on ticks 0, 6, 12…; with a 5 s period that is every 30 s, and
            // tick 0 makes a restart read it at once.
            if (ticks % 6 == 0) leerProgramacion()
            ticks++
            h.postDelayed(this, 5000)
        }
    }

    fun iniciar() {
        // acepta cookies en todas las conexiones de la app
        if (CookieHandler.getDefault() == null) {
            // Installed only if no handler exists, so a CookieHandler set elsewhere is kept.
            CookieManager()
                .apply { setCookiePolicy(CookiePolicy.ACCEPT_ALL) }
                .also { CookieHandler.setDefault(it) }
        }
        val p = ExoPlayer.Builder(ctx).build()
        player = p
        playerView.player = p
        playerView.useController = false
        playerView.setKeepContentOnPlayerReset(true)

        p.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // el vivo que vuelve a sonar deja en cero las fallas: solo cuentan las seguidas
                if (isPlaying && modo == "vivo") fallasVivo = 0
                onCambio()
            }
            override fun onPlayerError(error: PlaybackException) {
                // After liberar the handler messages are cleared, so nothing must be scheduled
                // again.
                if (liberado) return
                when (modo) {
                    "vivo" -> {
                        // micro-corte del flujo: reintento suave varias veces;
                        // si no vuelve, programación o "En espera" y el vivo
                        // queda de lado 20 s
                        if (++fallasVivo < 6) {
                            // The modo check drops the retry if another mode took over during the
                            // delay.
                            h.postDelayed({ if (modo == "vivo") ponerVivo() }, 1500)
                        } else {
                            fallasVivo = 0
                            vivoCaidoHasta = System.currentTimeMillis() + 20000
                            if (senal.isNotBlank()) ponerPrograma() else ponerEspera()
                        }
                    }
                    "pausa" -> { /* en pausa no se reintenta */ }
                    "programa" -> {
                        // fuente caída o archivo corrupto. Probar la señal
                        // alternativa (senal_alt) una vez; si tampoco anda,
                        // "En espera".
                        if (!usandoAlt && progAlt.isNotBlank() && progAlt != senal) {
                            usandoAlt = true
                            h.postDelayed(
                                { if (modo == "programa") reproducirPrograma() }, 1500)
                        } else {
                            h.postDelayed(
                                { if (modo == "programa") ponerEspera() }, 1500)
                        }
                    }
                    else -> h.postDelayed(
                        { if (modo == "espera") ponerEspera() }, 3000)
                }
            }
        })

        onCambio()
        h.post(sonda)
    }

    fun alFrente() {
        if (modo != "pausa") {              // en pausa no se reanuda
            player?.apply {
                // vuelve a la posición por defecto (borde en vivo)
                if (modo == "vivo" || modo == "programa") seekToDefaultPosition()
                playWhenReady = true
            }
        }
        // ticks = 0 together with re-posting makes the first poll after coming back also read
        // programación.
        ticks = 0
        enFondo = false
        // Removing first keeps sonda from being posted twice.
        h.removeCallbacks(sonda)
        h.post(sonda)
    }

    fun alFondo() {
        enFondo = true
        player?.playWhenReady = false
        h.removeCallbacks(sonda)
    }

    fun liberar() {
        liberado = true
        // Removes the sonda and any pending retries. Network threads still running see liberado
        // and post nothing.
        h.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }

    /** Silencia/reactiva el audio. Devuelve el estado resultante. */
    fun alternarSilencio(): Boolean {
        silenciado = !silenciado
        player?.volume = vol()
        onCambio()
        return silenciado
    }

    private fun vol(): Float = if (silenciado) 0f else 1f

    /** Salta al vivo si la línea directa está encendida. */
    fun irAlVivo() {
        // The reset clears the 20 s hold-off, because the user asked for the vivo.
        if (modo != "vivo" && estado == 1) {
            vivoCaidoHasta = 0
            fallasVivo = 0
            ponerVivo()
        }
    }

    fun rotulo(): String = when {
        modo == "vivo" && sonando -> "EN VIVO"
        modo == "vivo" -> "CONECTANDO AL VIVO"
        modo == "programa" -> "PROGRAMACIÓN"
        modo == "pausa" -> "EN PAUSA"
        modo == "espera" -> "EN ESPERA"
        else -> "CARGANDO"
    }

    // --- modos ---------------------------------------------------------

    private fun item(url: String): MediaItem {
        val b = MediaItem.Builder().setUri(url)
        // fuerza el tipo HLS para listas .m3u8
        if (url.contains(".m3u8")) b.setMimeType("application/x-mpegURL")
        return b.build()
    }

    private fun ponerPrograma() {
        modo = "programa"
        // Every new programa starts again from the main señal.
        usandoAlt = false          // cada programación nueva parte de la principal
        reproducirPrograma()
    }

    /** Reproduce la señal (o la alternativa si usandoAlt está marcado). */
    private fun reproducirPrograma() {
        val p = player ?: return
        val url = if (usandoAlt) progAlt else senal
        // A blank URL, even when the alternative is selected, falls back to espera.
        if (url.isBlank()) { ponerEspera(); return }
        p.setMediaItem(item(url))
        p.repeatMode = Player.REPEAT_MODE_OFF
        p.volume = vol()
        p.prepare()
        p.playWhenReady = !enFondo
        onCambio()
    }

    private fun ponerVivo() {
        modo = "vivo"
        val p = player ?: return
        p.setMediaItem(item(LIVE_URL))
        p.repeatMode = Player.REPEAT_MODE_OFF
        p.volume = vol()
        p.prepare()
        p.playWhenReady = !enFondo
        onCambio()
    }

    /** Pausa del canal: detiene la reproducción; decidir() la da por
     *  vencida a los 3,5 min. */
    private fun ponerPausa() {
        modo = "pausa"
        player?.playWhenReady = false
        onCambio()
    }

    private fun ponerEspera() {
        modo = "espera"
        val p = player ?: return
        p.setMediaItems(listOf(
            MediaItem.fromUri("https://canal.example/en_espera/1.mp4"),
            MediaItem.fromUri("https://canal.example/en_espera/2.mp4"),
        ))
        p.repeatMode = Player.REPEAT_MODE_ALL
        p.volume = vol()
        p.prepare()
        p.playWhenReady = !enFondo
        onCambio()
    }

    /** Regla del director, en orden de prioridad:
     *  ①vivo encendido → aire ② pausa marcada (<3,5 min) → pausa
     *  ③programación → se reproduce ④si no, "En espera". A los 3,5 min
     *  de pausa sigue la programación. */
    private fun decidir() {
        val ahora = System.currentTimeMillis()
        // salió de pausa → reiniciar contador
        if (estado != 2) { pausaDesde = 0L; pausaVencida = false }

        // vivoCaidoHasta holds the vivo back after six failures even if the line reports it on,
        // until the 20 s have passed.
        val elegirVivo = estado == 1 && ahora >= vivoCaidoHasta
        when {
            elegirVivo -> if (modo != "vivo") { fallasVivo = 0; ponerVivo() }
            // ②pausa hasta 3,5 min
            estado == 2 && !pausaVencida -> {
                // pausaDesde is 0 only before the pause started, so the first read of estado 2
                // starts the clock.
                if (pausaDesde == 0L) pausaDesde = ahora
                when {
                    // 3,5 min cumplidos → programación o, sin señal, "En espera"
                    ahora - pausaDesde > 210_000L -> {
                        pausaVencida = true
                        if (senal.isNotBlank()) ponerPrograma() else ponerEspera()
                    }
                    modo != "pausa" -> ponerPausa()
                }
            }
            // ③④ programación → espera
            modo == "vivo" || modo == "pausa" || modo == "" ->
                if (senal.isNotBlank()) ponerPrograma() else if (modo != "") ponerEspera()
        }
        onCambio()
    }

    // --- red -----------------------------------------------------------

    private fun leerEstado() = Thread {
        var transmisor = -1
        try {
            val c = URL("$API/estado.php?canal=live").openConnection() as HttpURLConnection
            c.connectTimeout = 4000; c.readTimeout = 4000
            c.requestMethod = "GET"
            val t = try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
            // Only one digit is captured, so "estado": 12 reads as 1.
            transmisor = """"estado"\s*:\s*(\d)""".toRegex().find(t)?.groupValues?.get(1)?.toInt() ?: 0
        } catch (e: Exception) { /* sin red: mantenemos el último estado */ }
        // -1 means the request failed, so estado keeps its last value; a reply with no "estado"
        // digit counts as 0, which means no vivo.
        h.post { if (!liberado && transmisor >= 0) { estado = transmisor; decidir() } }
    }.start()

    private fun leerProgramacion() = Thread {
        val j = try {
            val c = URL(PROG).openConnection() as HttpURLConnection
            c.connectTimeout = 5000; c.readTimeout = 5000
            c.requestMethod = "GET"
            val t = try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
            JSONObject(t)
        } catch (e: Exception) { null }
        h.post {
            if (liberado) return@post
            // With no network at start-up the screen goes to espera instead of staying on
            // CARGANDO.
            if (j == null) { if (modo == "") ponerEspera(); return@post }
            val nueva = j.optString("senal").trim()
            val alt = j.optString("senal_alt").trim()
            // cambio compares the main señal only; a change to senal_alt alone does not restart
            // playback.
            val cambio = nueva != senal
            senal = nueva; progAlt = alt
            if (modo == "") {
                if (senal.isBlank()) ponerEspera() else decidir()
            } else {
                // en espera y llegó programación → reproducirla
                if (modo == "espera" && senal.isNotBlank() && estado != 1) { ponerPrograma(); return@post }
                if (modo == "programa" && cambio) ponerPrograma()   // otro programa
            }
        }
    }.start()

    companion object {
        private const val API = "https://canal.example/api/live"
        private const val PROG = "https://canal.example/apk/sandbox/programacion.php"
        // directo HLS del canal
        private const val LIVE_URL = "https://canal.example/mtxhls/live/index.m3u8"
    }
}

package cl.lormenex.rolalive

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

// instrumented, so that CanalPlayer's System.currentTimeMillis follows the looper's clock
@Config(instrumentedPackages = ["cl.lormenex.rolalive"])
@RunWith(RobolectricTestRunner::class)
class CanalPlayerTest {

    @get:Rule val servidor = ServidorDePrueba()

    private val vista = PlayerView(RuntimeEnvironment.getApplication())
    private val eventos = mutableListOf<String>()
    private var fuente: String? = null
    /**
     * The application context is enough, since no activity is involved.
     */
    private val canal = CanalPlayer(RuntimeEnvironment.getApplication(), vista) {
        // each new source the player is handed, in order
        fuente = vista.player?.currentMediaItem?.localConfiguration?.uri?.toString()
        // A source is recorded only when it differs from the last one recorded, skipping "falla",
        // so retries of the same source add no entry.
        if (fuente != null && fuente != eventos.lastOrNull { it != "falla" }) eventos.add(fuente!!)
    }

    private fun programacion(senal: String, alt: String = "") =
        servidor.poner("programacion.json", """{"senal": "$senal", "senal_alt": "$alt"}""")

    @Test
    fun elVivoQueFallaSeisVecesCaeALaProgramacionSuAlternativaYLaEspera() {
        val vivo = "https://canal.example/mtxhls/live/index.m3u8"
        val senal = "https://canal.example/p/senal.mp4"
        val alt = "https://canal.example/p/alt.mp4"
        val espera = "https://canal.example/en_espera/1.mp4"
        // With estado 1, CanalPlayer goes to the live.
        servidor.poner("estado", "1")
        programacion(senal, alt)
        canal.iniciar()
        vista.player!!.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { eventos.add("falla") }
        })
        hasta { canal.modo == "vivo" }
        assertEquals("application/x-mpegURL", vista.player!!.currentMediaItem!!.localConfiguration!!.mimeType)
        // No media is served. CanalPlayer hears each failure before this test does, so the sixth
        // live one comes right after the señal it falls to; the señal's alternative is tried once.
        val desdeElVivo = { eventos.dropWhile { it != vivo } }
        // The timeout is 120 s of real time, because reaching the waiting clip takes six live
        // failures plus the señal and its alternative.
        hasta(120) { desdeElVivo().contains(espera) }
        assertEquals(listOf(vivo) + List(5) { "falla" } + listOf(senal, "falla", "falla", alt, "falla", espera),
            desdeElVivo().take(12))
        // the live comes back once its 20 s are over
        hasta { desdeElVivo().drop(12).contains(vivo) }
    }

    @Test
    fun losCortesBrevesDelVivoQueVuelveASonarNoLoDejanDeLado() {
        servidor.poner("estado", "1")
        programacion("")
        // a live list of one ADTS segment; with no decoder here the live plays on with no tracks
        servidor.poner("archivos/mtxhls/live/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n0.aac\n")
        // The segment holds 44 copies of the 16-byte frame, 704 bytes in all.
        val marco = byteArrayOf(-1, -15, 0x50, -128, 2, 0x1F, -4) + ByteArray(9)   // 16 bytes, AAC LC 44,1 kHz
        File(servidor.datos, "archivos/mtxhls/live/0.aac").writeBytes(List(44) { marco }.reduce(ByteArray::plus))
        canal.iniciar()
        hasta { canal.modo == "vivo" && canal.sonando }
        // These are six cuts, as many as the failures that drop the live in the first test; since
        // the live sounds again between them, they don't add up.
        repeat(6) {
            // a brief cut while the live plays; it comes back with the retry
            vista.player!!.run { setMediaItem(MediaItem.fromUri("https://canal.example/corte.m3u8")); prepare() }
            hasta { canal.modo != "vivo" || canal.sonando }
        }
        assertEquals("vivo", canal.modo)
    }

    @Test
    fun tocarElRotuloVuelveAlVivoSinEsperarLos20s() {
        servidor.poner("estado", "1")
        programacion("")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val rotulo = home.findViewById<TextView>(R.id.rotulo)
        hasta { rotulo.text == "CONECTANDO AL VIVO" }
        hasta(120) { rotulo.text == "EN ESPERA" }
        rotulo.performClick()
        // This is checked without waiting, so the tap switches to the live at once.
        assertEquals("CONECTANDO AL VIVO", rotulo.text)
    }

    @Test
    fun sinVivoNiSenalEsperaYConSenalPasaALaProgramacion() {
        servidor.poner("estado", "0")
        programacion("")
        canal.iniciar()
        hasta { canal.rotulo() == "EN ESPERA" }
        // The señal is picked up without calling iniciar again.
        programacion("https://canal.example/p/tarde.mp4")
        hasta { canal.rotulo() == "PROGRAMACIÓN" }
        assertEquals("https://canal.example/p/tarde.mp4", fuente)
    }

    @Test
    fun laPausaSigueSinRespuestaYVenceALosTresMinutosYMedio() {
        servidor.poner("estado", "2")
        programacion("")
        canal.iniciar()
        hasta { canal.rotulo() == "EN PAUSA" }
        // no answer: the state stays
        servidor.poner("estado", null)
        servidor.poner("programacion.json", null)
        var vueltas = 0
        hasta { ++vueltas > 300 }   // a minute of the looper's clock
        assertEquals("EN PAUSA", canal.rotulo())
        assertEquals(2, canal.estado)
        servidor.poner("estado", "2")
        // The laps gave about 60 s, and 160 s more passes the 210 s (three and a half minutes) of
        // the pause, even though the server still says 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(160))
        hasta { canal.rotulo() == "EN ESPERA" }
    }
}

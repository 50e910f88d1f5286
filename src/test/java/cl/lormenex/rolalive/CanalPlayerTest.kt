package cl.lormenex.rolalive

import android.os.Looper
import androidx.media3.ui.PlayerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
    private val fuentes = mutableListOf<String>()
    private val canal = CanalPlayer(RuntimeEnvironment.getApplication(), vista) {
        // each source the player is handed, in order
        val uri = vista.player?.currentMediaItem?.localConfiguration?.uri?.toString()
        if (uri != null && uri != fuentes.lastOrNull()) fuentes.add(uri)
    }

    private fun programacion(senal: String, alt: String = "") =
        servidor.poner("programacion.json", """{"senal": "$senal", "senal_alt": "$alt"}""")

    @Test
    fun elVivoQueFallaSeisVecesCaeALaProgramacionSuAlternativaYLaEspera() {
        servidor.poner("estado", "1")
        programacion("https://canal.example/p/senal.mp4", "https://canal.example/p/alt.mp4")
        canal.iniciar()
        hasta { canal.modo == "vivo" }
        assertEquals("application/x-mpegURL",
            vista.player!!.currentMediaItem!!.localConfiguration!!.mimeType)
        // no media is served: six live failures, the señal, its alternative once, then espera;
        // the live comes back once its 20 s are over
        val vivo = { fuentes.dropWhile { !it.endsWith(".m3u8") } }
        hasta(120) { vivo().size >= 5 }
        assertEquals(listOf(
            "https://canal.example/mtxhls/live/index.m3u8",
            "https://canal.example/p/senal.mp4",
            "https://canal.example/p/alt.mp4",
            "https://canal.example/en_espera/1.mp4",
            "https://canal.example/mtxhls/live/index.m3u8"), vivo().take(5))
    }

    @Test
    fun sinVivoNiSenalEsperaYConSenalPasaALaProgramacion() {
        servidor.poner("estado", "0")
        programacion("")
        canal.iniciar()
        hasta { canal.rotulo() == "EN ESPERA" }
        programacion("https://canal.example/p/tarde.mp4")
        hasta { canal.rotulo() == "PROGRAMACIÓN" }
        assertEquals("https://canal.example/p/tarde.mp4", fuentes.last())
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(160))
        hasta { canal.rotulo() == "EN ESPERA" }
    }
}

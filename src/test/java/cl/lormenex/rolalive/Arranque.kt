/*
 * Drives HomeActivity against the stub server for about a minute of the app's clock, printing the
 * label, mute and notice texts each time they change, and taps mute once halfway. It then opens
 * the notices screen from the intent HomeActivity started and prints each card's texts, then the
 * latest dialog's title if there is one.
 */
package cl.lormenex.rolalive

import android.app.AlertDialog
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Not a test: what stubs/arrancar runs. The app against stubs/Servidor.java, printing its screens. */
@Config(instrumentedPackages = ["cl.lormenex.rolalive"])
@RunWith(RobolectricTestRunner::class)
class Arranque {

    /**
     * Collects texts depth first. Buttons extend TextView, so their labels are included too.
     */
    private fun textos(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun mostrar() {
        val inicio = SystemClock.uptimeMillis()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        fun texto(id: Int) = home.findViewById<TextView>(id).text
        var antes = ""
        var vueltas = 0
        // Each pass of hasta idles 200 ms of the looper clock. 300 passes therefore make a minute
        // of app time, with up to 120 real seconds allowed.
        hasta(120) {
            val ahora = "${texto(R.id.rotulo)} | ${texto(R.id.silencio)} | ${texto(R.id.avisos)}"
            if (ahora != antes) println("[%5.1f s] %s".format((SystemClock.uptimeMillis() - inicio) / 1000.0, ahora))
            antes = ahora
            // The 150th pass, about 30 s of app time, taps mute once so the change shows in the
            // printout.
            if (++vueltas == 150) home.findViewById<View>(R.id.silencio).performClick()
            vueltas > 300   // un minuto del reloj de la app
        }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { println("Diálogo: " + shadowOf(it).title) }

        home.findViewById<View>(R.id.avisos).performClick()
        // AvisosActivity is built with the exact intent HomeActivity started from the avisos
        // button.
        val avisos = Robolectric.buildActivity(AvisosActivity::class.java, shadowOf(home).nextStartedActivity)
            .setup().get()
        vueltas = 0
        // Ten passes give the notices screen two seconds of looper time to load.
        hasta { ++vueltas > 10 }
        val lista = avisos.findViewById<ViewGroup>(R.id.lista_avisos)
        println("Avisos: ${lista.childCount}")
        (0 until lista.childCount).forEach { println("  " + textos(lista.getChildAt(it)).joinToString(" | ")) }
    }
}

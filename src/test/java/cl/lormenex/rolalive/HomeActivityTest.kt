/*
 * Robolectric tests of HomeActivity with no server rule. control is built once, but home, player,
 * texto and tocar look up views on every call, so each test calls control.setup() before using
 * them. The tests cover startup while the server never answers, mute from the button and from the
 * small window's broadcast, entering the small window or asking permission, the notices button,
 * and pausing and resuming the player with the activity's stop and start.
 */
package cl.lormenex.rolalive

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.util.Rational
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val control = Robolectric.buildActivity(HomeActivity::class.java)
    private val home get() = control.get()
    private val player get() = home.findViewById<PlayerView>(R.id.video).player!!
    private fun texto(id: Int) = home.findViewById<TextView>(id).text.toString()
    private fun tocar(id: Int) = home.findViewById<View>(id).performClick()

    @Test
    fun arrancaCargandoYSinServidorQuedaEnEspera() {
        // a port that takes connections and never answers: the reads wait for their time-out
        ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")).use {
            // setup runs inside the use block so the silent socket is still open while the app's
            // first requests are made.
            control.setup()
            // Right after setup, before any answer, the label reads CARGANDO.
            assertEquals("CARGANDO", texto(R.id.rotulo))
            // The text is "v" followed by VERSION_NAME.
            assertEquals("v0.9.4", texto(R.id.version))
            assertEquals(View.GONE, home.findViewById<View>(R.id.menu).visibility)   // MenuApp.VISIBLE
            hasta { texto(R.id.rotulo) == "EN ESPERA" }
        }
    }

    @Test
    fun elSilencioSeAlternaConElBotonYDesdeLaVentanaChica() {
        control.setup()
        tocar(R.id.silencio)
        assertEquals("Activar sonido", texto(R.id.silencio))
        // Muting sets the player's volume to 0.
        assertEquals(0f, player.volume)
        // setPackage makes the broadcast reach the receiver that HomeActivity registered as not
        // exported.
        home.sendBroadcast(Intent(PipUtil.ACCION_SILENCIO).setPackage(home.packageName))
        // Running the looper delivers the broadcast before the text is checked.
        ShadowLooper.idleMainLooper()
        assertEquals("Silenciar", texto(R.id.silencio))
        assertEquals(1f, player.volume)
    }

    @Test
    fun laVentanaChicaEntraSiEstaPermitidaYSiNoPidePermiso() {
        // The shadow package manager is made to report the picture-in-picture feature before the
        // activity is created.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        control.setup()
        tocar(R.id.ventana)
        assertTrue(home.isInPictureInPictureMode)
        val params = PipUtil.params(home, false, true)
        assertEquals(Rational(16, 9), params.aspectRatio)
        // The parameters carry one action.
        assertEquals(1, params.actions.size)

        val ops = home.getSystemService(AppOpsManager::class.java)
        // Refusing the picture-in-picture app-op makes the next tap show the permission dialog
        // instead.
        ops.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), home.packageName,
            AppOpsManager.MODE_ERRORED)
        tocar(R.id.ventana)
        val dialogo = ShadowDialog.getLatestDialog()
        assertTrue(dialogo.isShowing)
        assertEquals("Ver Canal Demo en ventana chica",
            dialogo.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
    }

    @Test
    fun elBotonDeAvisosAbreLosAvisos() {
        control.setup()
        tocar(R.id.avisos)
        assertEquals(AvisosActivity::class.java.name,
            shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun alFondoPausaYAlFrenteReanuda() {
        control.setup()
        assertTrue(player.playWhenReady)
        // stop reaches onStop, which hands the background state to the player.
        control.pause().stop()
        assertFalse(player.playWhenReady)
        control.start().resume()
        assertTrue(player.playWhenReady)
    }
}

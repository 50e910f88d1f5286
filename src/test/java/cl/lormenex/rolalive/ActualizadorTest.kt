/*
 * Robolectric tests of the update offer. Each test publishes a version.json on ServidorDePrueba,
 * launches HomeActivity, whose onCreate makes the offer, waits for the server's answer and checks
 * the latest dialog. The tests cover a skipped version that is not offered again, the
 * install-permission path through download and install, an APK the server lacks, and how
 * ReceptorInstalacion reacts to an install status. tocar presses a button on the latest
 * AlertDialog and then drains the main looper so its effects land before the next assertion.
 */
package cl.lormenex.rolalive

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {

    @get:Rule val servidor = ServidorDePrueba()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The version name is "0.9.<code>". The default APK URL maps to archivos/descargas/nueva.apk
     * on the test server, and tamano is 0.
     */
    private fun publicar(code: Int, apk: String = "https://actualizaciones.example/descargas/nueva.apk") =
        servidor.poner("version.json",
            """{"version": "0.9.$code", "code": $code, "notas": "Arreglos.", "apk": "$apk", "tamano": 0}""")

    /** Waits until what Actualizador asked the server before now has come back. */
    private fun esperarRespuesta() {
        var listo = false
        Actualizador.revisar { listo = true }
        // hasta keeps running the main looper, which is where the revisar callback arrives.
        hasta { listo }
    }

    private fun ultimo(): Dialog? = ShadowDialog.getLatestDialog()
    private fun titulo(d: Dialog?) = shadowOf(d as AlertDialog).title.toString()
    private fun tocar(boton: Int) {
        (ultimo() as AlertDialog).getButton(boton).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun ofreceLaVersionNuevaYCallaLaSaltadaYLaVieja() {
        publicar(38)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        esperarRespuesta()
        assertEquals("Hay una versión nueva", titulo(ultimo()))
        // Declining marks code 38 as skipped, so the next offer must not raise a dialog.
        tocar(DialogInterface.BUTTON_NEGATIVE)   // "Ahora no"
        val saltado = ultimo()
        Actualizador.ofrecer(home)
        esperarRespuesta()
        // The same dialog instance being the latest proves that no new dialog was created.
        assertSame(saltado, ultimo())
        publicar(37)
        // Reset clears the latest dialog, so a null result below shows that nothing was shown for
        // code 37.
        ShadowDialog.reset()
        Actualizador.ofrecer(home)
        esperarRespuesta()
        assertNull(ultimo())
    }

    @Test
    fun sinPermisoLoPideYConElBajaEInstala() {
        servidor.poner("archivos/descargas/nueva.apk", "apk de prueba")
        publicar(38)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        esperarRespuesta()
        // Without install permission, accepting leads to the permission dialog instead of a
        // download.
        tocar(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Falta un permiso", titulo(ultimo()))

        // The shadow package manager now reports that installs may be requested, so the second
        // acceptance goes on to download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Actualizador.ofrecer(home)
        esperarRespuesta()
        tocar(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Bajando la versión nueva", titulo(ultimo()))
        // the committed session reports to ReceptorInstalacion
        hasta { shadowOf(app).broadcastIntents.any { it.component?.className == ReceptorInstalacion::class.java.name } }
        // The message is checked only after the install session has reported back.
        assertEquals("Abriendo el instalador…", shadowOf(ultimo() as AlertDialog).message.toString())
    }

    @Test
    fun siElApkNoEstaDiceQueNoSePudoBajar() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // This file is never written, so the server answers 404 and the download fails.
        publicar(38, "https://actualizaciones.example/descargas/no-esta.apk")
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        esperarRespuesta()
        tocar(DialogInterface.BUTTON_POSITIVE)
        hasta { titulo(ultimo()) == "No se pudo bajar" }
    }

    @Test
    fun elReceptorAbreLaConfirmacionSoloSiLaPide() {
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Calls the receiver directly with a status and the confirmation intent as EXTRA_INTENT,
        // with no real install session.
        fun avisar(estado: Int) = ReceptorInstalacion().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, estado).putExtra(Intent.EXTRA_INTENT, confirmar))
        avisar(PackageInstaller.STATUS_SUCCESS)
        // On success nothing is started.
        assertNull(shadowOf(app).nextStartedActivity)
        avisar(PackageInstaller.STATUS_PENDING_USER_ACTION)
        val abierta = shadowOf(app).nextStartedActivity
        assertEquals(confirmar.action, abierta.action)
        // The activity is started from the application context, so NEW_TASK must be among its
        // flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, abierta.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

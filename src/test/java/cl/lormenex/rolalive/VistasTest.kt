/*
 * Checks the notices layout and the generated view bindings. An empty notices screen shows its
 * empty text and hides the select button. Each binding's fields are the views found in its
 * inflated root, and binding a root that lacks a view throws with that view's id in the message.
 */
package cl.lormenex.rolalive

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import cl.lormenex.rolalive.databinding.ActivityAvisosBinding
import cl.lormenex.rolalive.databinding.ActivityTvBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VistasTest {

    private val inflador get() = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun avisosSinNadaGuardadoMuestraElTextoVacio() {
        val a = Robolectric.buildActivity(AvisosActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sin_avisos).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.seleccionar).visibility)
    }

    @Test
    fun lasVinculacionesInflanSusLayouts() {
        val avisos = ActivityAvisosBinding.inflate(inflador)
        // assertSame shows that the binding field is the very view in the inflated tree, not a
        // copy.
        assertSame(avisos.root.findViewById<View>(R.id.lista_avisos), avisos.listaAvisos)
        assertEquals(R.id.volver, avisos.volver.id)
        val tv = ActivityTvBinding.inflate(inflador)
        assertSame(tv.root.findViewById<View>(R.id.btnReintentar), tv.btnReintentar)
        assertEquals(R.id.web, tv.web.id)
    }

    @Test
    fun unaVistaQueFaltaSeNombraEnElError() {
        val raiz = FrameLayout(RuntimeEnvironment.getApplication())
        // An empty FrameLayout has none of the layout's views.
        val e = runCatching { ActivityTvBinding.bind(raiz) }.exceptionOrNull()
        // The error names the missing view by its resource id.
        assertTrue(e is NullPointerException && e.message!!.endsWith("id/btnReintentar"))
    }
}

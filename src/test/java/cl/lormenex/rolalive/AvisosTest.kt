/*
 * Tests of the notices flow against ServidorDePrueba. publicar writes avisos/<id>.json, revisar
 * runs Avisos.revisar and waits for the unread count it reports, and ids reads the stored list.
 * The first test checks that new notices are stored newest first, counted on the home button,
 * notified once with a badge broadcast, and that a rejected answer leaves storage as it was. The
 * second drives AvisosActivity: deleting one notice by its bin, selecting and deleting several,
 * then opening a link and going back, with each change checked in the stored list.
 */
package cl.lormenex.rolalive

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvisosTest {

    @get:Rule val servidor = ServidorDePrueba()
    private val app = RuntimeEnvironment.getApplication()
    private val notificaciones = app.getSystemService(NotificationManager::class.java)

    private fun publicar(id: Int, enlace: String = "") = servidor.poner("avisos/$id.json",
        """{"titulo": "Aviso $id", "cuerpo": "Cuerpo $id", "tipo": "mensaje", "enlace": "$enlace", "creado": 1765450800}""")

    private fun revisar(): Int {
        // The count is never negative, so -1 keeps hasta waiting until the callback has run.
        var sinLeer = -1
        Avisos.revisar(app) { sinLeer = it }
        hasta { sinLeer >= 0 }
        return sinLeer
    }

    private fun ids() = Avisos.guardados(app).map { it.id }

    @Test
    fun losNuevosSeGuardanSeCuentanYSeNotificanUnaVez() {
        publicar(1)
        publicar(2)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The count reaches the button through HomeActivity.onResume.
        hasta { home.findViewById<TextView>(R.id.avisos).text == "Avisos (2)" }
        // Stored newest first, so ids 2 and 1 come back as [2, 1].
        assertEquals(listOf(2, 1), ids())
        assertEquals(2, shadowOf(notificaciones).allNotifications.size)
        val globito = shadowOf(app).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(2, globito.getIntExtra("badge_count", -1))

        notificaciones.cancelAll()
        // The same two notices are still unread, but none is notified again after cancelAll.
        assertEquals(2, revisar())
        assertEquals(0, shadowOf(notificaciones).allNotifications.size)

        // a bad answer keeps the stored list
        servidor.poner("clave", "OTRA")
        // With the server's clave changed, the app's key no longer matches and the server answers
        // {"ok": false}, even with aviso 3 published.
        publicar(3)
        assertEquals(2, revisar())
        assertEquals(listOf(2, 1), ids())
    }

    @Test
    fun laPantallaMarcaLeidoYBorraUnoYVariosAquiYEnElServidor() {
        publicar(1, "https://canal.example/nota")
        (2..4).forEach { publicar(it) }
        revisar()
        val pantalla = Robolectric.buildActivity(AvisosActivity::class.java).setup().get()
        val lista = pantalla.findViewById<LinearLayout>(R.id.lista_avisos)
        fun tarjeta(i: Int) = lista.getChildAt(i) as LinearLayout
        fun tocar(id: Int) = pantalla.findViewById<View>(id).performClick()
        // the list read back from the server comes all read
        assertEquals(0, revisar())
        assertTrue(Avisos.guardados(app).all { it.leido })

        tarjeta(0).let { it.getChildAt(it.childCount - 1).performClick() }   // the bin of aviso 4
        // The card is removed once the server has accepted the deletion.
        hasta { lista.childCount == 3 }
        assertEquals(0, revisar())
        assertEquals(listOf(3, 2, 1), ids())

        tocar(R.id.seleccionar)
        tocar(R.id.marcar_todos)
        val botar = pantalla.findViewById<Button>(R.id.botar)
        // The button counts the selected notices, 3 after selecting all.
        assertEquals("Botar (3)", botar.text)
        assertEquals("Ninguno", pantalla.findViewById<TextView>(R.id.marcar_todos).text)
        // A second tap clears the selection, leaving nothing to delete.
        tocar(R.id.marcar_todos)
        assertFalse(botar.isEnabled)
        // Tapping each card's first child selects avisos 3 and 2.
        tarjeta(0).getChildAt(0).performClick()
        tarjeta(1).getChildAt(0).performClick()
        tocar(R.id.botar)
        hasta { lista.childCount == 1 }
        assertEquals(0, revisar())
        assertEquals(listOf(1), ids())

        // The link is the last child of the only remaining card's first child, and belongs to
        // aviso 1.
        val enlace = (tarjeta(0).getChildAt(0) as LinearLayout).let { it.getChildAt(it.childCount - 1) }
        enlace.performClick()
        val abierto = shadowOf(pantalla).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("https://canal.example/nota", abierto.dataString)
        tocar(R.id.volver)
        // volver finishes the screen.
        assertTrue(pantalla.isFinishing)
    }
}

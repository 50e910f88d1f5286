/*
 * Runs the channel screen around a CanalPlayer. onCreate looks up the label and buttons, builds
 * the player with pintar as its change callback, and starts it. It also wires taps to going live,
 * toggling mute, opening AvisosActivity and entering picture-in-picture. pintar copies the
 * player's state into the label, the mute button text and the picture-in-picture parameters. A
 * receiver registered in onCreate and removed in onDestroy carries the mute action from the small
 * window back to the player. onStart and onStop pass the foreground state to the player, and
 * onResume refreshes the unread notice count on its button.
 */
package cl.lormenex.rolalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** Pantalla del canal: el reproductor con su rótulo, silencio, avisos y ventana chica. */
class HomeActivity : AppCompatActivity() {

    private lateinit var canal: CanalPlayer
    private lateinit var rotulo: TextView
    private lateinit var btnSilencio: TextView
    private lateinit var btnAvisos: TextView

    // botón de silencio de la ventana chica
    private val receptorSilencio = object : BroadcastReceiver() {
        // canal is lateinit, but this receiver is only registered after canal is built, so a
        // broadcast cannot reach it before the player exists.
        override fun onReceive(c: Context, i: Intent) { canal.alternarSilencio() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        rotulo = findViewById(R.id.rotulo)
        btnSilencio = findViewById(R.id.silencio)
        btnAvisos = findViewById(R.id.avisos)

        // pintar reads rotulo and btnSilencio, so both are looked up above before the player that
        // calls it is created.
        canal = CanalPlayer(this, findViewById(R.id.video)) { pintar() }
        canal.iniciar()
        MenuApp.alIniciar(this)

        findViewById<TextView>(R.id.version).let {
            it.text = "v${BuildConfig.VERSION_NAME}"
            MenuApp.configurarVersion(this, it)
        }
        findViewById<View>(R.id.menu).apply {
            // The menu is hidden unless MenuApp.VISIBLE is set; HomeActivityTest expects GONE.
            visibility = if (MenuApp.VISIBLE) View.VISIBLE else View.GONE
            setOnClickListener { MenuApp.abrir(this@HomeActivity, it) }
        }
        rotulo.setOnClickListener { canal.irAlVivo() }
        btnSilencio.setOnClickListener { canal.alternarSilencio() }
        btnAvisos.setOnClickListener { startActivity(Intent(this, AvisosActivity::class.java)) }
        findViewById<View>(R.id.ventana).apply {
            visibility = if (PipUtil.disponible(this@HomeActivity)) View.VISIBLE else View.GONE
            setOnClickListener { entrarVentana() }
        }

        val filtro = IntentFilter(PipUtil.ACCION_SILENCIO)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // From API 33 this overload takes an export flag. RECEIVER_NOT_EXPORTED limits it to
            // broadcasts from this app, such as the small window's button or a broadcast addressed
            // with setPackage.
            registerReceiver(receptorSilencio, filtro, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receptorSilencio, filtro)

        if (BuildConfig.AUTO_ACTUALIZAR) Actualizador.ofrecer(this)
    }

    private fun pintar() {
        rotulo.text = canal.rotulo()
        // The button names the action, not the state: while muted it offers "Activar sonido".
        btnSilencio.text = if (canal.silenciado) "Activar sonido" else "Silenciar"
        // Android 12+ pasa solo a la ventana chica mientras el canal suena
        if (PipUtil.disponible(this)) {
            // The parameters are rebuilt on every repaint so the window's mute action and its
            // automatic entry follow the current mute and playing state.
            setPictureInPictureParams(PipUtil.params(this, canal.silenciado, canal.sonando))
        }
    }

    private fun entrarVentana() {
        // Without permission the window is not entered; pedirPermiso is asked instead, which shows
        // a dialog in HomeActivityTest.
        if (PipUtil.permitido(this)) {
            enterPictureInPictureMode(PipUtil.params(this, canal.silenciado, canal.sonando))
        } else {
            PipUtil.pedirPermiso(this)
        }
    }

    // De Android 8 a 11 la ventana chica no entra sola al ir a inicio.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // All four conditions must hold, so leaving the app never asks for permission and never
        // opens the window while the channel is silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && PipUtil.disponible(this) &&
            canal.sonando && PipUtil.permitido(this)) entrarVentana()
    }

    override fun onResume() {
        super.onResume()
        // The count becomes the label, e.g. n = 2 gives "Avisos (2)" and n = 0 gives plain
        // "Avisos".
        Avisos.revisar(this) { n -> btnAvisos.text = if (n > 0) "Avisos ($n)" else "Avisos" }
    }

    override fun onStart() {
        super.onStart()
        canal.alFrente()
    }

    override fun onStop() {
        super.onStop()
        canal.alFondo()
    }

    override fun onDestroy() {
        super.onDestroy()
        canal.liberar()
        // Pairs with the registration in onCreate.
        unregisterReceiver(receptorSilencio)
    }
}

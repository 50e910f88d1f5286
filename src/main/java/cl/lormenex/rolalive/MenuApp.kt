package cl.lormenex.rolalive

import android.view.View
import android.widget.TextView

/**
 * Acceso a una app externa desde el reproductor. Desactivado por la
 * bandera [VISIBLE]: las funciones no hacen nada.
 */
object MenuApp {
    const val VISIBLE = false
    const val NOMBRE = "Canal Demo En Vivo"

    /**
     * VISIBLE is false, so these are no-ops and the parameters go unused.
     */
    fun alIniciar(a: HomeActivity) { /* bandera apagada */ }
    fun abrir(a: HomeActivity, ancla: View) { /* bandera apagada */ }
    fun configurarVersion(a: HomeActivity, tv: TextView) { /* bandera apagada */ }
}

package cl.lormenex.rolalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Cuando PackageInstaller pide confirmación del usuario, abre el cuadro
 * de confirmación que trae el aviso.
 */
class ReceptorInstalacion : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val estado = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        // Only the user-confirmation step is handled; success and failure statuses are ignored.
        if (estado != PackageInstaller.STATUS_PENDING_USER_ACTION) return
        val confirmar = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
        // NEW_TASK is needed to start an activity from a receiver's Context.
        confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { c.startActivity(confirmar) } catch (e: Exception) { /* se ignora */ }
    }
}

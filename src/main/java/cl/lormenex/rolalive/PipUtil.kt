package cl.lormenex.rolalive

import android.app.Activity
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Rational
import androidx.appcompat.app.AlertDialog

/**
 * "Modo ventana chica" (Picture-in-Picture) del reproductor, con un
 * botón de silencio.
 */
object PipUtil {

    /** Acción del botón de silencio en la ventana chica. */
    const val ACCION_SILENCIO = "cl.lormenex.rolalive.PIP_SILENCIO"

    fun disponible(a: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            a.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** Indica si la ventana chica está autorizada para la app. */
    fun permitido(a: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val ops = a.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // From Android Q the check is done with unsafeCheckOpNoThrow; older versions use the
            // deprecated checkOpNoThrow.
            val modo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ops.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), a.packageName)
            else @Suppress("DEPRECATION") ops.checkOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), a.packageName)
            modo == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) { true } // si no se puede saber, autorizá igual: no molestar de más
    }

    /** Diálogo que abre los ajustes de ventana chica de la app y, si no
     *  existen, la ficha de la app. */
    fun pedirPermiso(a: Activity) {
        AlertDialog.Builder(a)
            .setTitle("Ver Canal Demo en ventana chica")
            .setMessage("Para seguir viendo el canal mientras usas otras apps, " +
                "activa \"Imagen en imagen\" para Canal Demo.")
            .setPositiveButton("Activar") { _, _ ->
                val uri = Uri.parse("package:${a.packageName}")
                try {
                    // This settings screen may be missing on some devices; the app details page is
                    // the fallback.
                    a.startActivity(Intent(
                        "android.settings.PICTURE_IN_PICTURE_SETTINGS", uri))
                } catch (e: Exception) {
                    try {
                        a.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
                    } catch (e: Exception) { /* ni la ficha: no hay más que ofrecer */ }
                }
            }
            .setNegativeButton("Ahora no", null)
            .show()
    }

    /**
     * @param silenciado rotula el botón de sonido (encender/silenciar)
     * @param autoEntrar si Android 12+ debe pasar solo al PIP al ir a inicio
     */
    fun params(a: Activity, silenciado: Boolean, autoEntrar: Boolean): PictureInPictureParams {
        // A different requestCode for each silenciado state gives two separate PendingIntents, so
        // the broadcast is not shared between the two labels.
        val pi = PendingIntent.getBroadcast(
            a, if (silenciado) 1 else 0,
            Intent(ACCION_SILENCIO).setPackage(a.packageName),   // explícito al propio paquete
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val icono = Icon.createWithResource(
            a, if (silenciado) R.drawable.ic_vol_off else R.drawable.ic_vol_on)
        val titulo = if (silenciado) "Activar sonido" else "Silenciar"
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(RemoteAction(icono, titulo, titulo, pi)))
        // Auto-enter exists only from Android 12 (S); on older versions the activity enters PIP
        // itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(autoEntrar)
        return b.build()
    }
}

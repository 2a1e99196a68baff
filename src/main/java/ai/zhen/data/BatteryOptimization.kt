package ai.zhen.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** Whether the app is exempt from battery optimization, and the system screen that grants it. */
object BatteryOptimization {
    fun isIgnoring(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    /** The exemption request for this app, else the system list; null when neither screen exists. */
    fun requestIntent(context: Context): Intent? =
        listOf(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        ).firstOrNull { it.resolveActivity(context.packageManager) != null }
}

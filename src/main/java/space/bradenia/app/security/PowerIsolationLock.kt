package space.bradenia.app.security

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Power isolation lock: when switched on, the app opens only while the phone is plugged into
 * USB or AC power, and refuses to start on battery.
 */
object PowerIsolationLock {
    private const val PREFS = "bradenia_power_isolation"
    private const val KEY_ENABLED = "enabled"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    /** True when the lock is off, or the sticky battery status says USB or AC power is plugged in. */
    fun allowsLaunch(context: Context): Boolean {
        // With the lock off, launch is always allowed.
        if (!isEnabled(context)) return true
        return isOnExternalPower(context)
    }

    fun isOnExternalPower(context: Context): Boolean {
        // A null receiver registers nothing and returns the last sticky battery intent. No intent
        // is treated as on battery.
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        val plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // EXTRA_PLUGGED is a bit set; wireless or any other source does not count.
        return plugged and (BatteryManager.BATTERY_PLUGGED_AC or BatteryManager.BATTERY_PLUGGED_USB) != 0
    }
}

package space.bradenia.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The app's notification channels; creating them again is harmless, so every poster may call [createAll]. */
object NotificationChannels {
    const val MESSAGES = "bradenia_messages"

    fun createAll(context: Context) {
        // Channels exist only from Android 8.0 (API 26); older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "New messages and security alerts"
            },
        )
    }
}

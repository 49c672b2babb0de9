/*
 * Gives a short vibration when a message is sent; incoming messages get no feedback. playSend
 * hands a fixed duration to lightHaptic, which picks the vibrator lookup by API level and swallows
 * exceptions so feedback failures do not reach the caller.
 */
package space.bradenia.app.ui

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Feedback for sent / received messages: a short haptic tick on send.
 */
internal object ChatSounds {
    @Volatile
    private var tone: ToneGenerator? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns the cached generator, or builds one on the notification stream at volume 85, falling
     * back to the music stream at 80 if that constructor throws; either result is stored in tone.
     */
    private fun toneGenerator(): ToneGenerator {
        tone?.let { return it }
        return try {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85).also { tone = it }
        } catch (_: Exception) {
            ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { tone = it }
        }
    }

    fun playSend(context: Context) {
        // An 18 ms one-shot pulse at the device's default amplitude.
        lightHaptic(context, 18L)
    }

    fun playIncoming(context: Context) {
        // No tone on incoming – feedback is silent (no beeps/haptics).
    }

    private fun lightHaptic(context: Context, ms: Long) {
        try {
            // From API 31 (S) the vibrator comes from VibratorManager; older releases use the
            // deprecated VIBRATOR_SERVICE lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(VibratorManager::class.java)
                // Safe calls skip the vibration when the service or its default vibrator is null.
                vm?.defaultVibrator?.vibrate(
                    VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE),
                )
            } else {
                @Suppress("DEPRECATION")
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                v?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (_: Exception) { }
    }
}

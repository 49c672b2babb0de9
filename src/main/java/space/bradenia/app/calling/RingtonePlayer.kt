/*
 * Holds a single reference each for the looping ringtone player and the ringback tone generator in
 * process-wide state, and drives vibration and the call notification alongside them. Each start
 * call first stops what it owns, so repeated starts replace rather than stack, and every platform
 * call is wrapped so a failure in one step skips only that step.
 */
package space.bradenia.app.calling

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Shared incoming ring + vibration and outgoing ringback tone. */
object RingtonePlayer {
    private var ringPlayer: MediaPlayer? = null
    private var ringbackTone: ToneGenerator? = null

    /**
     * From API 31 (VERSION_CODES.S) the vibrator comes from VibratorManager; older versions use
     * the deprecated VIBRATOR_SERVICE lookup.
     */
    @Suppress("DEPRECATION")
    private fun vibrator(context: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    fun startIncomingRing(context: Context) {
        // Called without a context, so only the player and ringback are released; any vibration
        // and the notification are left as they are.
        stopIncomingRing()
        try {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // Held before it is prepared, so stopIncomingRing releases it even when preparing fails.
            ringPlayer = MediaPlayer()
            ringPlayer?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) {}
        // A separate try, so vibration still starts even if the ringtone could not be played.
        try {
            // Timings 0, 1000, 1000 with repeat index 1 mean no delay, then vibrate 1 s and pause
            // 1 s, looping from the vibrate step until cancelled.
            vibrator(context).vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), VIBRATION_REPEAT_INDEX),
            )
        } catch (_: Exception) {}
    }

    fun stopIncomingRing(context: Context? = null) {
        try { ringPlayer?.stop() } catch (_: Exception) {}
        try { ringPlayer?.release() } catch (_: Exception) {}
        ringPlayer = null
        stopRingback()
        if (context != null) {
            try { vibrator(context).cancel() } catch (_: Exception) {}
            // It cancels the notification with tag "bradenia_call" and id 0.
            try {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel("bradenia_call", 0)
            } catch (_: Exception) {}
        }
    }

    fun startRingback() {
        stopRingback()
        try {
            // Volume 60 on the 0–100 scale on the voice-call stream; a duration of -1 plays the
            // tone until stopTone.
            ringbackTone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60).also {
                it.startTone(ToneGenerator.TONE_SUP_RINGTONE, -1)
            }
        } catch (_: Exception) {}
    }

    fun stopRingback() {
        try { ringbackTone?.stopTone() } catch (_: Exception) {}
        try { ringbackTone?.release() } catch (_: Exception) {}
        ringbackTone = null
    }

    private const val VIBRATION_REPEAT_INDEX = 1
}

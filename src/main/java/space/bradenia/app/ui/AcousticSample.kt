/*
 * Measures the loudness of half a second of microphone audio as an RMS level in dBFS and turns it
 * into a word, returning short error lines when recording is not possible.
 */
package space.bradenia.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * The rate is 16 kHz mono with 16-bit samples. Half the rate is 8000 samples, which is half a
 * second of audio.
 */
private const val SAMPLE_RATE = 16_000

/**
 * Records half a second from the microphone and describes the ambient sound level in one line
 * (dBFS and a plain word). Blocking: call it off the main thread. Audio stays in memory only.
 */
internal fun acousticSample(context: Context): String {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        return "Microphone permission needed"
    }
    val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    if (minBuffer <= 0) return "Microphone unavailable"
    val samples = ShortArray(SAMPLE_RATE / 2)
    val recorder = try {
        // The buffer holds at least the whole half second in bytes (8000 samples × 2 = 16000), or
        // the platform minimum if that is larger.
        AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, samples.size * 2),
        )
    } catch (e: Exception) {
        return "Microphone unavailable"
    }
    try {
        if (recorder.state != AudioRecord.STATE_INITIALIZED) return "Microphone unavailable"
        recorder.startRecording()
        var read = 0
        // A read may return fewer samples than asked for, so the loop fills the rest and stops on
        // zero or on a negative error code.
        while (read < samples.size) {
            val n = recorder.read(samples, read, samples.size - read)
            if (n <= 0) break
            read += n
        }
        if (read == 0) return "No audio captured"
        var sum = 0.0
        for (i in 0 until read) sum += samples[i].toDouble() * samples[i]
        val rms = sqrt(sum / read)
        // The level is relative to full scale, 32768. For example, rms 1000 gives
        // 20·log10(1000/32768) ≈ -30, shown as "-30 dBFS · moderate". An rms under 1 is set to
        // -90, which keeps log10 away from zero.
        val dbfs = if (rms < 1.0) -90.0 else 20 * log10(rms / 32768.0)
        val level = when {
            dbfs > -20 -> "loud"
            dbfs > -40 -> "moderate"
            dbfs > -60 -> "quiet"
            else -> "very quiet"
        }
        return "%.0f dBFS · %s".format(dbfs, level)
    } finally {
        // stop can throw when recording never started; release still runs, so the microphone is
        // freed on every path after construction.
        try { recorder.stop() } catch (_: Exception) {}
        recorder.release()
    }
}

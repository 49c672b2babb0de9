package space.bradenia.app.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File

/**
 * Signs that the device or this app may be tampered with: a root (su) binary, a build signed
 * with test keys, or this app running debuggable. The result is advisory; callers log it.
 */
object DeviceIntegrity {
    data class Result(val ok: Boolean, val notes: List<String>)

    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/vendor/bin/su", "/su/bin/su",
    )

    fun check(context: Context): Result {
        val notes = mutableListOf<String>()
        /**
         * Only the first su path found is noted.
         */
        SU_PATHS.firstOrNull { File(it).exists() }?.let { notes.add("su binary at $it") }
        /**
         * Build.TAGS may be null; null counts as no test keys.
         */
        if (Build.TAGS?.contains("test-keys") == true) notes.add("Build signed with test keys")
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) notes.add("App is debuggable")
        /**
         * ok only when no note was added.
         */
        return Result(notes.isEmpty(), notes)
    }
}

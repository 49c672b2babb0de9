/*
 * Writes the given bytes to a new .jpg file in the app's cache directory on the IO dispatcher and
 * returns that file.
 */
package space.bradenia.app.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun writeCleanFile(context: Context, bytes: ByteArray): File = withContext(Dispatchers.IO) {
    // The current time in milliseconds makes up part of the file name.
    File(context.cacheDir, "bradenia_exif_clean_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
}

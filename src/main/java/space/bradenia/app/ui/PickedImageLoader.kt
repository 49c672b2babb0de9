/*
 * Reads the picked image's bytes on the IO dispatcher, then fills the caller's Compose states in
 * order: byte count, EXIF report, thumbnail, and busy cleared last. The report and the thumbnail
 * are built one after the other from the same bytes on the default dispatcher.
 */
package space.bradenia.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.bradenia.app.media.ExifReport

internal suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    originalSize: MutableState<Int>,
    report: MutableState<ExifReport?>,
    thumbnail: MutableState<Bitmap?>,
    busy: MutableState<Boolean>,
) {
    // An unreadable pick still clears the busy flag.
    val bytes = withContext(Dispatchers.IO) { readBytes(context, uri) } ?: run {
        // A failed read leaves the earlier size, report and thumbnail values as they were.
        busy.value = false
        return
    }
    originalSize.value = bytes.size
    report.value = withContext(Dispatchers.Default) { buildReport(bytes) }
    thumbnail.value = withContext(Dispatchers.Default) { buildThumbnail(bytes) }
    busy.value = false
}

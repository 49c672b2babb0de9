/*
 * Runs ExifStripper.stripUri for the picked URI on the default dispatcher and returns the stripped
 * bytes to the suspended caller.
 */
package space.bradenia.app.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.bradenia.app.media.ExifStripper

internal suspend fun stripCleanCopy(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.Default) {
    ExifStripper.stripUri(context, uri)
}

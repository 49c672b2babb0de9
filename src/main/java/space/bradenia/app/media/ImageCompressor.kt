package space.bradenia.app.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import space.bradenia.app.ui.compressImageToSendableJpeg
import space.bradenia.app.ui.encodeSendableJpeg

/**
 * JPEG re-encoding before upload, through the one helper the photo picker uses
 * ([compressImageToSendableJpeg]): decode, scale to a long edge, lower the quality until
 * the size fits. Null when the image can't be decoded.
 */
object ImageCompressor {

    /** A shared or picked image, with the photo picker's limits. */
    fun compressUri(context: Context, uri: Uri): ByteArray? = compressImageToSendableJpeg(context, uri)

    /** A profile photo: the small avatar size the group photo uses too. */
    fun compressBytesForAvatar(bytes: ByteArray): ByteArray? {
        // A failed decode gives null whether the decoder returns null or throws.
        val bitmap = try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        } ?: return null
        // These are the avatar limits: a 320 px dimension, a 55 000-byte target and a quality
        // floor of 25.
        return encodeSendableJpeg(bitmap, maxDimension = 320, targetBytes = 55_000, floorQuality = 25)
    }
}

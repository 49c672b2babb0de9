package space.bradenia.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Removes metadata (EXIF with GPS position, camera and time, XMP, IPTC, comments) from images
 * before they leave the device. JPEG files are rewritten segment by segment, so the picture data
 * itself is not recompressed; other formats are re-encoded as JPEG, which carries no metadata.
 */
object ExifStripper {
    private const val QUALITY_REENCODE = 92

    fun strip(bytes: ByteArray): ByteArray =
        if (isJpeg(bytes)) stripJpeg(bytes) else reencode(bytes)

    fun stripUri(context: Context, uri: Uri): ByteArray {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Could not open image")
        return strip(bytes)
    }

    /**
     * Only the start-of-image marker FF D8 is checked; everything else goes to the decoder and is
     * re-encoded.
     */
    private fun isJpeg(bytes: ByteArray) =
        bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    /**
     * Copies every segment up to the start of scan except APP1 (EXIF, XMP), APP3..APP13 (IPTC and
     * vendor data), APP15 and comments. APP0 (JFIF), APP2 (ICC colour profile) and APP14 (Adobe
     * colour transform) stay, because they change how the picture is drawn.
     */
    private fun stripJpeg(bytes: ByteArray): ByteArray {
        // The output is never larger than the input, because segments are only copied or dropped.
        val out = ByteArrayOutputStream(bytes.size)
        // Copies the FF D8 start-of-image marker unchanged.
        out.write(bytes, 0, 2)
        var i = 2
        while (i + 4 <= bytes.size) {
            if (bytes[i] != 0xFF.toByte()) throw IOException("Malformed JPEG")
            val marker = bytes[i + 1].toInt() and 0xFF
            // An FF followed by FF is padding: skip one byte so the next pass reads the real
            // marker.
            if (marker == 0xFF) { i++; continue } // fill byte
            if (marker == 0xDA || marker == 0xD9) { // start of scan or end: the rest is image data
                out.write(bytes, i, bytes.size - i)
                return out.toByteArray()
            }
            // TEM and RST0..RST7 have no length field, so only their two marker bytes are copied.
            if (marker == 0x01 || marker in 0xD0..0xD7) { out.write(bytes, i, 2); i += 2; continue }
            // The length is big-endian and counts its own two bytes but not the marker. For
            // example, 00 10 means 16, so the segment takes 18 bytes.
            val length = ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)
            if (length < 2 || i + 2 + length > bytes.size) throw IOException("Malformed JPEG")
            // APP0 (E0) lies outside the range. APP2 (E2) and APP14 (EE) are excluded by name, so
            // all three are kept.
            val drop = marker == 0xFE || (marker in 0xE1..0xEF && marker != 0xE2 && marker != 0xEE)
            if (!drop) out.write(bytes, i, 2 + length)
            i += 2 + length
        }
        // The input ended before a start of scan. The copy so far is returned, without trailing
        // bytes too short for a marker and length.
        return out.toByteArray()
    }

    private fun reencode(bytes: ByteArray): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Unsupported image")
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY_REENCODE, out)
            out.toByteArray()
        }
    }
}

/** What an image's metadata gives away, for the EXIF stripper tool to show before cleaning. */
data class ExifReport(
    val hasExif: Boolean,
    val gps: String?,
    val camera: String?,
    val dateTime: String?,
    val software: String?,
    val otherTagCount: Int,
)

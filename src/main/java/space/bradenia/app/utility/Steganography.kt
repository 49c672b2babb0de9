package space.bradenia.app.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hides a passphrase-encrypted message in the least significant bits of a bitmap's red, green and
 * blue channels. The message is sealed with AES-GCM under a key derived from the passphrase
 * (PBKDF2), so a wrong passphrase fails the tag check instead of yielding garbage.
 *
 * Layout of the embedded bytes: MAGIC (4) · payload length (4) · salt (16) · iv (12) · ciphertext.
 */
object Steganography {
    /**
     * Thrown where a result object doesn't fit: by decodeBitmap and by saveBitmapAsPngFile when
     * the PNG can't be written.
     */
    class StegoException(message: String) : Exception(message)

    /**
     * When ok is false, error holds a message for the user and bitmap is null.
     */
    data class EncodeResult(val ok: Boolean, val error: String? = null, val bitmap: Bitmap? = null)

    data class DecodeResult(val ok: Boolean, val error: String? = null, val secret: String? = null)

    /**
     * The first four embedded bytes. Decoding checks them before it trusts the length that
     * follows.
     */
    private val MAGIC = byteArrayOf('B'.code.toByte(), 'S'.code.toByte(), 'G'.code.toByte(), '1'.code.toByte())
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    /**
     * The iteration count is not stored in the image. Changing it makes images made earlier fail
     * the tag check as if the passphrase were wrong.
     */
    private const val KDF_ITERATIONS = 60_000
    /**
     * MAGIC (4) plus the big-endian payload length (4).
     */
    private const val HEADER_BYTES = 8

    /** Decodes picked image bytes into a bitmap; throws [StegoException] when they are no image. */
    fun decodeBitmap(bytes: ByteArray): Bitmap =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw StegoException("Could not decode image")

    fun encodeIntoBitmap(cover: Bitmap, secret: String, passphrase: String): EncodeResult {
        if (secret.isEmpty()) return EncodeResult(false, "Enter a secret message")
        // A fresh salt and IV for every message, so no IV is reused under a given key.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        // GCM with a 128-bit tag adds 16 bytes to the ciphertext. That is the 16 in the capacity
        // message and in the minimum length check.
        val sealed = cipher.doFinal(secret.toByteArray(Charsets.UTF_8))
        val payload = salt + iv + sealed
        val data = MAGIC + ByteBuffer.allocate(4).putInt(payload.size).array() + payload

        val width = cover.width
        val height = cover.height
        // One bit per red, green and blue channel. Long keeps width*height*3 from overflowing.
        // Example: a 100x100 image holds 30000 bits, which is 3750 bytes. After the 52 bytes of
        // header, salt, IV and tag, 3698 bytes are left for the UTF-8 message.
        val capacityBytes = width.toLong() * height * 3 / 8
        if (data.size > capacityBytes) {
            // The room shown counts UTF-8 bytes, not characters.
            return EncodeResult(false, "Message too long for this image (room for ${capacityBytes - HEADER_BYTES - SALT_BYTES - IV_BYTES - 16} bytes)")
        }
        val pixels = IntArray(width * height)
        cover.getPixels(pixels, 0, width, 0, 0, width, height)
        // Every pixel is made opaque, so no channel bit is lost to premultiplied alpha.
        for (i in pixels.indices) pixels[i] = pixels[i] or (0xFF shl 24)
        var bit = 0
        val totalBits = data.size * 8
        for (i in pixels.indices) {
            if (bit >= totalBits) break
            var p = pixels[i]
            // Bits go most significant first, in red, green, blue order, pixel by pixel.
            // decodeFromBitmap reads them back in exactly this order.
            for (shift in intArrayOf(16, 8, 0)) {
                if (bit >= totalBits) break
                val b = (data[bit / 8].toInt() shr (7 - bit % 8)) and 1
                p = (p and (1 shl shift).inv()) or (b shl shift)
                bit++
            }
            pixels[i] = p
        }
        // A new ARGB_8888 bitmap keeps 8 bits per channel whatever the cover's config was, so the
        // written low bits survive.
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, width, 0, 0, width, height)
        return EncodeResult(true, bitmap = out)
    }

    fun decodeFromBitmap(bitmap: Bitmap, passphrase: String): DecodeResult {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The same capacity formula as the encoder. readBytes refuses any range past it.
        val maxBytes = (pixels.size.toLong() * 3 / 8).toInt()
        fun readBytes(from: Int, count: Int): ByteArray? {
            if (from + count > maxBytes) return null
            val out = ByteArray(count)
            for (k in 0 until count * 8) {
                val bitIndex = (from * 8) + k
                val p = pixels[bitIndex / 3]
                // bitIndex % 3 gives 0 → red (shift 16), 1 → green (8), 2 → blue (0). bitIndex / 3
                // is the pixel.
                val shift = 16 - 8 * (bitIndex % 3)
                val b = (p shr shift) and 1
                out[k / 8] = (out[k / 8].toInt() or (b shl (7 - k % 8))).toByte()
            }
            return out
        }
        val magic = readBytes(0, 4)
        if (magic == null || !magic.contentEquals(MAGIC)) return DecodeResult(false, "No hidden message found in this image")
        val length = ByteBuffer.wrap(readBytes(4, 4)!!).int
        // A real payload holds at least salt, IV and a 16-byte tag. This check also rejects
        // negative lengths and lengths the image cannot hold, before any allocation.
        if (length < SALT_BYTES + IV_BYTES + 16 || HEADER_BYTES + length > maxBytes) {
            return DecodeResult(false, "No hidden message found in this image")
        }
        // Cannot be null, because the check above kept HEADER_BYTES + length within maxBytes.
        val payload = readBytes(HEADER_BYTES, length)!!
        val salt = payload.copyOfRange(0, SALT_BYTES)
        val iv = payload.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
        val sealed = payload.copyOfRange(SALT_BYTES + IV_BYTES, payload.size)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
            DecodeResult(true, secret = String(cipher.doFinal(sealed), Charsets.UTF_8))
        } catch (e: AEADBadTagException) {
            DecodeResult(false, "Wrong passphrase or damaged image")
        }
    }

    /** Writes [bitmap] losslessly as PNG under the cache's `stego` folder, named [neutralFileName]. */
    fun saveBitmapAsPngFile(context: Context, bitmap: Bitmap): File {
        // The mkdirs result is ignored, so a folder that already exists is fine.
        val dir = File(context.cacheDir, "stego").apply { mkdirs() }
        val file = File(dir, neutralFileName())
        // use closes the stream even when compress fails and the exception is thrown.
        FileOutputStream(file).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw StegoException("Could not write PNG")
        }
        return file
    }

    /** A name that says nothing about hidden content: `bradenia-image-<date>-<time>.png`. */
    fun neutralFileName(): String =
        "bradenia-image-" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date()) + ".png"

    private fun deriveKey(passphrase: String, salt: ByteArray): SecretKeySpec {
        // A 256-bit derived key, so the cipher runs as AES-256.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, KDF_ITERATIONS, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(key, "AES")
    }
}

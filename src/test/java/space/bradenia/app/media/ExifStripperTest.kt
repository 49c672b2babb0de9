/*
 * Builds a small JPEG, tags it with location and camera metadata through ExifInterface, strips it,
 * and compares reports from buildReport taken before and after. The picture data is compared by
 * copying everything from the first start-of-scan marker to the end of each file and requiring the
 * two copies to be identical.
 */
package space.bradenia.app.media

import android.app.Application
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.ui.buildReport
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExifStripperTest {
    /** A structurally complete 8×8 baseline JPEG: SOI, JFIF, DQT, SOF0, DHT, SOS, scan data, EOI. */
    private fun plainJpeg(): ByteArray = ByteArrayOutputStream().apply {
        // Writes one marker segment: 0xFF, the marker byte, then a big-endian length that counts
        // the two length bytes plus the body. A 65-byte body gives 67, written as 0x00 0x43.
        fun seg(marker: Int, body: ByteArray) {
            write(0xFF); write(marker); write((body.size + 2) shr 8); write((body.size + 2) and 0xFF); write(body)
        }
        write(0xFF); write(0xD8)
        seg(0xE0, byteArrayOf(0x4A, 0x46, 0x49, 0x46, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0))
        seg(0xDB, ByteArray(65) { if (it == 0) 0 else 1 })
        seg(0xC0, byteArrayOf(8, 0, 8, 0, 8, 1, 1, 0x11, 0))
        seg(0xC4, byteArrayOf(0x00, 0, 1) + ByteArray(14) + byteArrayOf(0))
        seg(0xDA, byteArrayOf(1, 1, 0, 0, 0x3F, 0))
        // The scan bytes follow SOS directly with no length field of their own, and the 0xFF 0xD9
        // pair then closes the image.
        write(byteArrayOf(0x12, 0x34, 0x56))
        write(0xFF); write(0xD9)
    }.toByteArray()

    private fun scanData(jpeg: ByteArray): ByteArray {
        // Finds the first 0xFF 0xDA pair, so the copy covers the scan header, the scan bytes and
        // the end marker; first() throws if no such pair exists.
        val sos = (0 until jpeg.size - 1).first { jpeg[it] == 0xFF.toByte() && jpeg[it + 1] == 0xDA.toByte() }
        return jpeg.copyOfRange(sos, jpeg.size)
    }

    @Test
    fun gpsAndCameraTagsAreRemovedAndPictureDataKept() {
        val file = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "tagged.jpg")
        file.writeBytes(plainJpeg())
        // saveAttributes rewrites the file in place, which is why the bytes are read from disk
        // again afterwards.
        ExifInterface(file.absolutePath).apply {
            setLatLong(51.5074, -0.1278)
            setAttribute(ExifInterface.TAG_MAKE, "Acme")
            setAttribute(ExifInterface.TAG_MODEL, "X1")
            saveAttributes()
        }
        val tagged = file.readBytes()
        val before = buildReport(tagged)
        assertTrue(before.hasExif)
        assertNotNull(before.gps)
        // The camera string joins make and model with a single space.
        assertEquals("Acme X1", before.camera)

        val clean = ExifStripper.strip(tagged)
        val after = buildReport(clean)
        assertFalse(after.hasExif)
        assertEquals(null, after.gps)
        assertArrayEquals(scanData(tagged), scanData(clean))
        // The stripped copy must also be strictly smaller than the tagged one.
        assertTrue(clean.size < tagged.size)
    }
}

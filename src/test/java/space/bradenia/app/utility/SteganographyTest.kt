/*
 * Round-trips a message through Steganography on a generated cover bitmap, then checks three
 * failures: a wrong passphrase, an image with nothing hidden, and a cover too small for the
 * message. Results are read through their ok, error, bitmap and secret fields.
 */
package space.bradenia.app.utility

import android.app.Application
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SteganographyTest {
    private fun cover(): Bitmap {
        val w = 64
        val h = 48
        // Each pixel is opaque, with RGB taken from its index times a fixed multiplier, giving
        // varied colours that are the same on every run.
        val pixels = IntArray(w * h) { i -> 0xFF000000.toInt() or ((i * 2654435761L).toInt() and 0xFFFFFF) }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }

    @Test
    fun hiddenMessageRevealsOnlyWithItsPassphrase() {
        val encoded = Steganography.encodeIntoBitmap(cover(), "Meet at gate 4 — 06:00", "river stone")
        assertTrue(encoded.error, encoded.ok)

        val revealed = Steganography.decodeFromBitmap(encoded.bitmap!!, "river stone")
        assertTrue(revealed.ok)
        assertEquals("Meet at gate 4 — 06:00", revealed.secret)

        // A passphrase with one extra trailing letter must fail with the same message a damaged
        // image gives.
        val wrong = Steganography.decodeFromBitmap(encoded.bitmap!!, "river stones")
        assertFalse(wrong.ok)
        assertEquals("Wrong passphrase or damaged image", wrong.error)
    }

    @Test
    fun plainImageHasNothingHiddenAndSmallImageRefusesLongMessage() {
        val none = Steganography.decodeFromBitmap(cover(), "river stone")
        assertFalse(none.ok)
        assertEquals("No hidden message found in this image", none.error)

        // 8x8 is 64 pixels, which the test expects to be too few for a 100-character message.
        val tiny = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val tooLong = Steganography.encodeIntoBitmap(tiny, "x".repeat(100), "p")
        assertFalse(tooLong.ok)
        assertTrue(tooLong.error!!.startsWith("Message too long"))
    }
}

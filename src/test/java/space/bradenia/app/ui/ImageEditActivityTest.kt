/*
 * Launches the photo editor the way the media picker does, with a picture file's path in an extra,
 * and checks the picture it hands back. Each test writes its input picture into the cache dir and
 * launches the activity for a result through ActivityScenario. It drives the Compose UI through
 * the empty compose rule, then decodes the file named by the returned output-path extra. NATIVE
 * graphics mode has Robolectric compress, decode and read real pixels, which the colour and size
 * checks rely on.
 */
package space.bradenia.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The photo editor, opened as the media picker opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditActivityTest {
    /**
     * Empty rule: it sets no content of its own and finds the Compose tree of whichever activity
     * ActivityScenario has on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aFilteredPictureIsSavedAndHandedBack() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val picked = File(context.cacheDir, "pick_1.img")
        // A solid red 40x30 picture, so any one pixel shows whether a filter ran.
        val red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        picked.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(context, ImageEditActivity::class.java).putExtra(ImageEditActivity.EXTRA_PATH, picked.absolutePath)
        ActivityScenario.launchActivityForResult<ImageEditActivity>(intent).use { scenario ->
            compose.onNodeWithText("Gray").performClick()
            // Save: the top bar's last action, the last clickable on screen.
            compose.onAllNodes(hasClickAction()).onLast().performClick()
            // scenario.result waits for the activity to finish, so this passes only if the save
            // tap ended it with RESULT_OK.
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            val saved = BitmapFactory.decodeFile(scenario.result.resultData.getStringExtra(ImageEditActivity.EXTRA_OUT_PATH))
            assertEquals(40, saved.width)
            val pixel = saved.getPixel(20, 15)
            assertNotEquals(Color.RED, pixel)
            // Pure red has red 255 and blue 0, while a gray pixel has equal channels. A pixel that
            // is no longer red and has red equal to blue therefore shows the Gray filter was
            // applied before saving.
            assertEquals(Color.red(pixel), Color.blue(pixel))
        }
    }

    @Test
    fun aCameraPhotosOrientationTagTurnsItInTheEditorAsInTheSentCopy() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A 40x30 JPEG whose tag says it is shown turned a quarter, as 30x40.
        val picked = File(context.cacheDir, "pick_2.img")
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        picked.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(picked.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // The send path turns the 40x30 JPEG by its ROTATE_90 tag, so the decoded copy comes out
        // 30 wide.
        val sent = compressImageToSendableJpeg(context, Uri.fromFile(picked))!!
        assertEquals(30, BitmapFactory.decodeByteArray(sent, 0, sent.size).width)
        val intent = Intent(context, ImageEditActivity::class.java).putExtra(ImageEditActivity.EXTRA_PATH, picked.absolutePath)
        ActivityScenario.launchActivityForResult<ImageEditActivity>(intent).use { scenario ->
            compose.onAllNodes(hasClickAction()).onLast().performClick()
            val saved = BitmapFactory.decodeFile(scenario.result.resultData.getStringExtra(ImageEditActivity.EXTRA_OUT_PATH))
            // The picture is saved without any edit and must still come out 30x40, turned the same
            // way as the sent copy.
            assertEquals(30 to 40, saved.width to saved.height)
        }
    }
}

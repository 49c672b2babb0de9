package space.bradenia.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.exifinterface.media.ExifInterface
import java.io.File
import space.bradenia.app.ui.theme.BradeniaTheme

class ImageEditActivity : ComponentActivity() {
    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_OUT_PATH = "out_path"

        /** Size of the view the image is shown in; strokes are drawn in its coordinates. */
        @Volatile
        internal var viewSize: IntSize = IntSize.Zero

        /** A copy of [working] with every stroke drawn on it, mapped from view to image pixels. */
        fun bakeStrokes(strokes: List<Stroke>, working: MutableState<Bitmap?>): Bitmap {
            val src = working.value!!
            val out = src.copy(Bitmap.Config.ARGB_8888, true)
            if (strokes.isEmpty() || viewSize.width == 0 || viewSize.height == 0) return out
            // The image is shown fitted and centred in the view (ContentScale.Fit).
            val scale = minOf(viewSize.width.toFloat() / src.width, viewSize.height.toFloat() / src.height)
            val toImage = Matrix().apply {
                postTranslate(-(viewSize.width - src.width * scale) / 2f, -(viewSize.height - src.height * scale) / 2f)
                postScale(1f / scale, 1f / scale)
            }
            val canvas = Canvas(out)
            for (stroke in strokes) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = stroke.color
                    style = Paint.Style.STROKE
                    strokeWidth = stroke.width / scale
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                }
                canvas.drawPath(Path(stroke.path).apply { transform(toImage) }, paint)
            }
            return out
        }

        /** Draws the strokes in, then recolours the whole image with the named filter. */
        fun applyFilter(strokes: SnapshotStateList<Stroke>, working: MutableState<Bitmap?>, name: String) {
            val baked = bakeStrokes(strokes, working)
            strokes.clear()
            val matrix = when (name) {
                "gray" -> ColorMatrix().apply { setSaturation(0f) }
                "invert" -> ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
                // Each colour channel takes the next one's value (red from green, green from blue, blue from red).
                "phase" -> ColorMatrix(floatArrayOf(0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f))
                "warm" -> ColorMatrix().apply { setScale(1.12f, 1.02f, 0.85f, 1f) }
                "cool" -> ColorMatrix().apply { setScale(0.88f, 1.0f, 1.15f, 1f) }
                else -> return
            }
            val out = Bitmap.createBitmap(baked.width, baked.height, Bitmap.Config.ARGB_8888)
            Canvas(out).drawBitmap(baked, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
            working.value = out
        }
    }

    enum class EditMode { PEN, CROP }
    data class Stroke(val path: Path, val color: Int, val width: Float)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * A missing path extra closes the screen without setting a result, so the caller receives
         * the default cancelled result.
         */
        val path = intent.getStringExtra(EXTRA_PATH) ?: run {
            finish()
            return
        }
        val src = File(path)
        /**
         * A path that no longer exists on disk is handled the same way as a missing extra.
         */
        if (!src.exists()) {
            finish()
            return
        }

        setContent {
            EditScreen(srcPath = path, activity = this)
        }
    }
}

/** Draws the strokes in and cuts [cropInset] (a fraction of each side) off every edge. */
fun applyCrop(
    strokes: SnapshotStateList<ImageEditActivity.Stroke>,
    working: MutableState<Bitmap?>,
    cropInset: MutableState<Float>,
): Bitmap {
    val baked = ImageEditActivity.bakeStrokes(strokes, working)
    val inset = cropInset.value.coerceIn(0f, 0.35f)
    if (inset == 0f) return baked
    val x = (baked.width * inset).toInt()
    val y = (baked.height * inset).toInt()
    return Bitmap.createBitmap(baked, x, y, (baked.width - 2 * x).coerceAtLeast(1), (baked.height - 2 * y).coerceAtLeast(1))
}

/** The editor: the image with its pen, crop and filter tools under the save/reset bar. */
@Composable
fun EditScreen(srcPath: String, activity: ImageEditActivity) {
    // decodeFile ignores a camera photo's orientation tag, which the picker's preview and its sent
    // copy apply, so the picture is turned by the tag here too.
    val loaded = remember(srcPath) {
        val turn = try { ExifInterface(srcPath).rotationDegrees } catch (_: Exception) { 0 }
        BitmapFactory.decodeFile(srcPath)?.let { Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(turn.toFloat()) }, true) }
            ?.copy(Bitmap.Config.ARGB_8888, true)
    }
    val base = remember { mutableStateOf(loaded) }
    val working = remember { mutableStateOf(loaded?.copy(Bitmap.Config.ARGB_8888, true)) }
    val strokes = remember { mutableStateListOf<ImageEditActivity.Stroke>() }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val strokeTick = remember { mutableStateOf(0) }
    val mode = remember { mutableStateOf(ImageEditActivity.EditMode.PEN) }
    val strokeColor = remember { mutableStateOf(Color.RED) }
    val strokeWidth = remember { mutableStateOf(8f) }
    val currentPath = remember { mutableStateOf<Path?>(null) }
    val cropInset = remember { mutableStateOf(0f) }
    ImageEditActivity.viewSize = canvasSize.value
    BradeniaTheme {
        Scaffold(topBar = { EditTopBar(activity, strokes, base, working, cropInset) }) { pad ->
            if (working.value == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Could not open this image") }
            } else {
                ImageEditContent(canvasSize, strokes, working, strokeTick, mode, strokeColor, strokeWidth, currentPath, cropInset)(pad)
            }
        }
    }
}

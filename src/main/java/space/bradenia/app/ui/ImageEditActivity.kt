package space.bradenia.app.ui

import android.graphics.Path
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File

class ImageEditActivity : ComponentActivity() {
    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_OUT_PATH = "out_path"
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

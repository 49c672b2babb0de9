/*
 * Builds the editor's top bar with back, reset and save actions, all working on the state that
 * EditScreen remembers and passes in. Reset replaces working with a fresh mutable copy of base and
 * clears the strokes and the crop. Save runs applyCrop to draw the strokes and cut the edges,
 * writes the result as a PNG in the cache directory, and returns its absolute path with RESULT_OK.
 * Back finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package space.bradenia.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.io.FileOutputStream

/**
 * These are the same state objects the image area reads, so any change made here recomposes the
 * editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditTopBar(
    activity: ImageEditActivity,
    strokes: SnapshotStateList<ImageEditActivity.Stroke>,
    base: MutableState<Bitmap?>,
    working: MutableState<Bitmap?>,
    cropInset: MutableState<Float>,
) {
    TopAppBar(
        title = { },
        navigationIcon = {
            IconButton(onClick = activity::finish) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
        actions = {
            // Discard all edits and start again from the original bitmap
            IconButton(onClick = {
                working.value = base.value!!.copy(Bitmap.Config.ARGB_8888, true)
                strokes.clear()
                cropInset.value = 0f
            }) { Icon(Icons.Filled.Refresh, contentDescription = null) }
            // Save the edited image to the cache dir and hand its path back to the caller
            IconButton(onClick = {
                try {
                    // The crop inset is clamped to 0 to 0.35 of each side. For example, 0.1 on a
                    // 1000×800 image cuts 100 and 80 pixels from the edges, which leaves 800×640.
                    val outBmp = applyCrop(strokes, working, cropInset)
                    // The millisecond timestamp gives each save its own file name.
                    val out = File(activity.cacheDir, "edit_${System.currentTimeMillis()}.png")
                    FileOutputStream(out).use { outBmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    // The result must be set before finish, or the caller never receives the path.
                    activity.setResult(
                        Activity.RESULT_OK,
                        Intent().putExtra(ImageEditActivity.EXTRA_OUT_PATH, out.absolutePath)
                    )
                    activity.finish()
                } catch (_: Exception) {
                    // The editor stays open with the edits, so the user can try again or go back.
                    Toast.makeText(activity, "Couldn't save the picture", Toast.LENGTH_SHORT).show()
                }
            }) { Icon(Icons.Filled.Check, contentDescription = null) }
        },
    )
}

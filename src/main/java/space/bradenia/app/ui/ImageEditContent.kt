/*
 * Builds the Compose screen for editing a bitmap: a black canvas slot that shows the working
 * bitmap with strokes baked in, a scrollable row of mode and filter chips, and a tool panel that
 * depends on the mode. All state comes in from outside as MutableState or SnapshotStateList
 * objects, so this class only reads and writes them, and Compose recomposes whenever any of them
 * change. Pen drags go through penDragGesture, filter taps through ImageEditActivity.applyFilter,
 * and the canvas's pixel size is written back into canvasSize. The crop inset is only stored here.
 */
package space.bradenia.app.ui

import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Color as GraphicsColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import space.bradenia.app.ui.ImageEditActivity.EditMode

/**
 * Holds references to shared editor state rather than owning it, so the same objects can be read
 * or changed by the code that builds this instance.
 */
class ImageEditContent(
    val canvasSize: MutableState<IntSize>,
    val strokes: SnapshotStateList<ImageEditActivity.Stroke>,
    val working: MutableState<Bitmap?>,
    val strokeTick: MutableState<Int>,
    val mode: MutableState<ImageEditActivity.EditMode>,
    val strokeColor: MutableState<Int>,
    val strokeWidth: MutableState<Float>,
    val currentPath: MutableState<Path?>,
    val cropInset: MutableState<Float>
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Column(modifier = Modifier.fillMaxSize().padding(pad)) {
            // With weight 1f the canvas takes whatever height the toolbars leave. onSizeChanged
            // stores that slot's pixel size in canvasSize on every size change.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black).onSizeChanged { slot -> canvasSize.value = slot },
                contentAlignment = Alignment.TopStart
            ) {
                // Re-bake the strokes onto the bitmap whenever the bitmap, the stroke count or the tick changes
                val img = remember(working.value, strokes.size, strokeTick.value) { ImageEditActivity.bakeStrokes(strokes, working).asImageBitmap() }
                // The pointerInput keys also include stroke colour and width, so picking a swatch
                // or moving the size slider restarts the gesture block, not only a mode change.
                Image(
                    bitmap = img,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().pointerInput(mode.value, strokeColor.value, strokeWidth.value) {
                        // pointerInput is keyed on mode, so leaving PEN restarts this block and
                        // drops any drag handler; in CROP the image takes no touch input.
                        // Each drag adds its stroke at once and redraws as it grows.
                        penDragGesture(mode, strokes, currentPath, strokeColor, strokeWidth, strokeTick)
                    }
                )
            }
            // Seven chips in one row can exceed a narrow screen, so the row scrolls horizontally
            // instead of clipping.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Because mode holds a single value, at most one of the Pen and Crop chips shows
                // as selected.
                FilterChip(
                    selected = mode.value == EditMode.PEN,
                    onClick = { mode.value = EditMode.PEN },
                    label = { Text("Pen") }
                )
                FilterChip(
                    selected = mode.value == EditMode.CROP,
                    onClick = { mode.value = EditMode.CROP },
                    label = { Text("Crop") }
                )
                // The filter chips are always shown unselected. Each one passes the same strokes
                // and working state to applyFilter, with only the string key differing.
                FilterChip(
                    selected = false,
                    onClick = { ImageEditActivity.applyFilter(strokes, working, "gray") },
                    label = { Text("Gray") }
                )
                FilterChip(
                    selected = false,
                    onClick = { ImageEditActivity.applyFilter(strokes, working, "invert") },
                    label = { Text("Invert") }
                )
                FilterChip(
                    selected = false,
                    onClick = { ImageEditActivity.applyFilter(strokes, working, "phase") },
                    label = { Text("Phase") }
                )
                FilterChip(
                    selected = false,
                    onClick = { ImageEditActivity.applyFilter(strokes, working, "warm") },
                    label = { Text("Warm") }
                )
                FilterChip(
                    selected = false,
                    onClick = { ImageEditActivity.applyFilter(strokes, working, "cool") },
                    label = { Text("Cool") }
                )
            }
            // The PEN and CROP panels are separate checks on the same mode value, so at most one
            // panel is shown, and any other mode shows neither.
            if (mode.value == EditMode.PEN) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Size", modifier = Modifier.width(40.dp))
                    // With steps = 0 the slider is continuous, so strokeWidth can be any float
                    // from 3 to 28, for example 12.7.
                    Slider(
                        value = strokeWidth.value,
                        onValueChange = { strokeWidth.value = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 3.0f..28.0f,
                        steps = 0
                    )
                }
                Row(
                    modifier = Modifier.padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The swatches are android.graphics.Color ARGB ints, which is the type
                    // strokeColor stores. Each one is wrapped in a Compose Color only to fill its
                    // button.
                    for (c in listOf(GraphicsColor.RED, GraphicsColor.GREEN, GraphicsColor.BLUE, GraphicsColor.WHITE, GraphicsColor.YELLOW, GraphicsColor.BLACK)) {
                        // The button has no content and gives no selected state, so it acts purely
                        // as a colour swatch that sets strokeColor.
                        FilledIconButton(
                            onClick = { strokeColor.value = c },
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(c)),
                            content = {}
                        )
                    }
                }
            }
            if (mode.value == EditMode.CROP) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Inset", modifier = Modifier.width(48.dp))
                    // The inset is kept as a continuous float between 0 and 0.35. This composable
                    // only stores it in cropInset.
                    Slider(
                        value = cropInset.value,
                        onValueChange = { cropInset.value = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 0.0f..0.35f,
                        steps = 0
                    )
                }
                Text("Adjust crop inset, then Save", modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/*
 * Draws with the pen. Each drag starts a new Path at the touch point, adds it to the strokes with
 * the current colour and width, and extends it with line segments as the finger moves. The points
 * are in view coordinates, which bakeStrokes later maps to image pixels.
 */
package space.bradenia.app.ui

import android.graphics.Path
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import space.bradenia.app.ui.ImageEditActivity.EditMode
import space.bradenia.app.ui.ImageEditActivity.Stroke

suspend fun PointerInputScope.penDragGesture(
    mode: MutableState<EditMode>,
    strokes: SnapshotStateList<Stroke>,
    currentPath: MutableState<Path?>,
    strokeColor: MutableState<Int>,
    strokeWidth: MutableState<Float>,
    strokeTick: MutableState<Int>,
) {
    // The mode is read once per call, so in CROP mode no drag detector is installed.
    if (mode.value != EditMode.PEN) return
    // The stroke is added when the drag starts, so a drag that never moves still leaves a
    // one-point path.
    detectDragGestures(
        onDragStart = { off ->
            val p = Path().apply { moveTo(off.x, off.y) }
            currentPath.value = p
            strokes.add(Stroke(p, strokeColor.value, strokeWidth.value))
        },
        onDrag = { change, _ ->
            change.consume()
            currentPath.value?.lineTo(change.position.x, change.position.y)
            // Path is mutated in place, so bump a counter to trigger a redraw
            strokeTick.value++
        },
    )
}

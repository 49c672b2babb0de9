package space.bradenia.app.ui

import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import space.bradenia.app.robot.PrabhV1Robot

/** Lazy list item with the optional status text and the health score card. */
internal class HealthScoreItem(
    private val context: Context,
    private val statusExtra: MutableState<String?>,
    private val report: MutableState<PrabhV1Robot.HealthReport?>,
    private val busy: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Called by the lazy list for this item; it draws the spacer, the optional status line and the
     * score card, or skips everything when Compose reports the inputs unchanged.
     */
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C119@4845L40,130@5437L1000,122@5077L1360:PrabhLabScreen.kt#fblw4r")
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-2086470030, changed, -1, "space.bradenia.app.ui.PrabhLabScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PrabhLabScreen.kt:119)")
            }
            Spacer(modifier = Modifier.height(8.dp), composer = composer, changed = 6)
            val extra = statusExtra.value
            // The status text is wrapped in a replace group so that its presence or absence does
            // not shift the slots of the score card drawn after it.
            composer.startReplaceGroup(-367008475)
            sourceInformation(composer, "*120@4952L10,120@4921L52")
            if (extra != null) {
                Text(
                    text = extra,
                    style = MaterialTheme.typography.bodySmall,
                    composer = composer,
                    changed = 0,
                )
            }
            composer.endReplaceGroup()
            // Without a stored report, a fresh health check is run.
            val report = report.value ?: PrabhV1Robot.healthCheck(context)
            // With 80 and 50 as the cut-offs, a score of 80 gets the green tint, 79 down to 50 the
            // amber one, and 49 or below the red one.
            val score = report.score
            val shape = RoundedCornerShape(16.dp)
            // Card tint by score: green, amber, red.
            val container =
                when {
                    score >= 80 -> Color(0xFFE8F5E9)
                    score >= 50 -> Color(0xFFFFF8E1)
                    else -> Color(0xFFFFEBEE)
                }
            // The card takes its content from a remembered lambda built from the score and the
            // busy state.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = shape,
                color = container,
                content = rememberComposableLambda(-975434633, true, HealthScoreContent(score, busy), composer, 54),
                composer = composer,
                changed = 12582918,
                changed1 = 120,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached only when the changed flags show no new input and the composer allows
            // skipping; the whole item keeps its last output.
            composer.skipToGroupEnd()
        }
    }
}

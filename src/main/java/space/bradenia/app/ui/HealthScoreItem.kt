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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
) {
    /**
     * Called by the lazy list for this item; it draws the spacer, the optional status line and the
     * score card, or skips everything when Compose reports the inputs unchanged.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        run {
            Spacer(modifier = Modifier.height(8.dp))
            val extra = statusExtra.value
            if (extra != null) {
                Text(
                    text = extra,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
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
            // The card's content shows the score and the busy state.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = shape,
                color = container,
                content = { HealthScoreContent(score, busy)() },
            )
        }
    }
}

package space.bradenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import space.bradenia.app.robot.PrabhV1Robot
import space.bradenia.app.ui.theme.BradeniaColors

/** Row content of a section status card: title and detail, then the severity badge. */
internal class SectionStatusContent(
    private val sec: PrabhV1Robot.SectionStatus,
    private val badge: String,
) : Function2<Composer, Int, Unit> {
    /**
     * Draws one section row: the title and detail stacked on the left, with the badge text on the
     * right.
     */
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C187@7944L945:PrabhLabScreen.kt#fblw4r")
        // With changed and 3 equal to 2 and the composer skipping, no input changed, so the else
        // branch keeps the old output.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-305222330, changed, -1, "space.bradenia.app.ui.PrabhLabScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PrabhLabScreen.kt:187)")
            }
            // The Column inside the Row has weight 1f, so it takes all width the badge leaves
            // free; a long detail wraps instead of pushing the badge out of view.
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                content = { composer: Composer, _: Int ->
                    sourceInformationMarkerStart(composer, -1790432305, "C191@8118L258,197@8492L10,195@8401L466:PrabhLabScreen.kt#fblw4r")
                    Column(
                        modifier = Modifier.weight(1f),
                        content = { composer: Composer, _: Int ->
                            sourceInformationMarkerStart(composer, -1700138854, "C192@8187L47,193@8302L10,193@8263L87:PrabhLabScreen.kt#fblw4r")
                            Text(
                                text = sec.title,
                                fontWeight = FontWeight.Companion.Medium,
                                composer = composer,
                                changed = 196608,
                            )
                            Text(
                                text = sec.detail,
                                style = MaterialTheme.typography.bodySmall,
                                color = BradeniaColors.Muted,
                                composer = composer,
                                changed = 384,
                            )
                            sourceInformationMarkerEnd(composer)
                        },
                        composer = composer,
                        changed = 0,
                    )
                    // Badge tint by severity: "ok" green, "warn" amber, anything else red.
                    Text(
                        text = badge,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Companion.Bold,
                        color = when (sec.severity) {
                            "ok" -> BradeniaColors.Success
                            "warn" -> Color(0xFFF59E0B)
                            else -> BradeniaColors.Danger
                        },
                        composer = composer,
                        changed = 196608,
                    )
                    sourceInformationMarkerEnd(composer)
                },
                composer = composer,
                changed = 390,
            )
            // The trace end is guarded by the same isTraceInProgress check as the start, so every
            // start event gets exactly one matching end.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping also leaves the badge colour as it was, so a change in severity alone is
            // shown only once this content is invoked again with flags that mark it changed.
            composer.skipToGroupEnd()
        }
    }
}

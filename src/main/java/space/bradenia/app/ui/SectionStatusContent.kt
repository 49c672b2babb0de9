/*
 * Lays out one section's status as a padded row. A column holding the section's title over its
 * muted detail text sits on the left, and the badge text, passed in separately from the section,
 * sits at the right end. The badge's label comes from the caller, but its color comes only from
 * sec.severity, so the two can disagree.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
) {
    /**
     * Reads sec and badge on every composition and keeps no state of its own, so showing other
     * values needs a new instance.
     */
    @Composable
    operator fun invoke() {
        // weight(1f) gives the column all the width the badge leaves, so a long title or detail
        // wraps inside the column instead of pushing the badge off the row. The severity match is
        // exact and case-sensitive: "OK" or "Warn" would take the red branch.
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            content = {
                Column(
                    modifier = Modifier.weight(1f),
                    content = {
                        Text(
                            text = sec.title,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            text = sec.detail,
                            style = MaterialTheme.typography.bodySmall,
                            color = BradeniaColors.Muted,
                        )
                    },
                )
                // Badge tint by severity: "ok" green, "warn" amber, anything else red.
                Text(
                    text = badge,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = when (sec.severity) {
                        "ok" -> BradeniaColors.Success
                        "warn" -> Color(0xFFF59E0B)
                        else -> BradeniaColors.Danger
                    },
                )
            },
        )
    }
}

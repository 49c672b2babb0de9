/*
 * Draws a plan comparison table: a header row of tier labels in each tier's accent color, then one
 * row per feature with a label cell and one centered cell per tier. TIERS sets the columns and
 * FEATURE_ROWS the rows. Both loops walk TIERS in the same order, so each value cell lines up
 * under its header. Each cell's string from row.values(tier) becomes a check icon, a cross icon or
 * plain text.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * Typed as a lambda with a ColumnScope receiver, so it can only be invoked where a ColumnScope is
 * the receiver, such as a column's content slot.
 */
internal val PlansScreenCardContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // Weight 1.3 matches the label cell in every feature row, so header labels sit over
            // their value columns; with three tiers, for example, the total weight is 4.3 and the
            // label column gets about 30% of the width.
            Spacer(Modifier.weight(1.3f))
            TIERS.forEach { tier ->
                Text(
                    text = tier.label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = tier.accent,
                    textAlign = TextAlign.Center,
                )
            }
        }

        HorizontalDivider()

        // Rows
        FEATURE_ROWS.forEachIndexed { index, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = row.label,
                    modifier = Modifier.weight(1.3f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TIERS.forEach { tier ->
                    val value = row.values(tier)
                    // Every tier cell has equal weight 1 and centers its content, so icons and
                    // text stay aligned from row to row.
                    Box(modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center) {
                        // Matching is on exact, case-sensitive strings: "Always on", "Yes" and
                        // "Included" show a green check, "Not included" shows a faded cross, and
                        // any other string, such as "yes" or a count, falls through to text. The
                        // icons keep the string as contentDescription, so accessibility services
                        // still read the value.
                        when (value) {
                            "Always on", "Yes", "Included" -> Icon(
                                Icons.Filled.Check,
                                contentDescription = value,
                                modifier = Modifier.size(16.dp),
                                tint = BradeniaColors.Success,
                            )

                            "Not included" -> Icon(
                                Icons.Filled.Close,
                                contentDescription = value,
                                modifier = Modifier.size(16.dp),
                                tint = BradeniaColors.Muted.copy(alpha = 0.5f),
                                )

                            else -> Text(
                                text = value,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = if (value == "Unlimited") FontWeight.Bold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                )
                        }
                    }
                }
            }
            // Dividers go only between rows, not after the last one; when FEATURE_ROWS is empty
            // the loop never runs and only the header divider is drawn.
            if (index != FEATURE_ROWS.lastIndex) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            }
        }
    }
}

package space.bradenia.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import space.bradenia.app.ui.theme.BradeniaColors

/** Lazy list item listing the server lines, shown only when there are any. */
internal class ServerLinesItem(
    private val serverLines: MutableState<List<String>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Draws the "Server (Prabh)" heading and one muted line per entry; an empty list draws
     * nothing, not even the trailing spacer.
     */
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C154@6585L10,154@6540L102,158@6841L40:PrabhLabScreen.kt#fblw4r")
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-125799909, changed, -1, "space.bradenia.app.ui.PrabhLabScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PrabhLabScreen.kt:153)")
            }
            // The list is checked before the heading, so no title is left standing without lines
            // under it.
            if (!serverLines.value.isEmpty()) {
                Text(
                    text = "Server (Prabh)",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    composer = composer,
                    changed = 196614,
                )
                // The loop sits in its own replace group because the number of Text calls follows
                // the list length, which can change between recompositions.
                composer.startReplaceGroup(-366952070)
                sourceInformation(composer, "*156@6750L10,156@6717L81")
                // Lines are shown in list order and duplicates are drawn twice, since each entry
                // gets its own Text.
                for (line in serverLines.value) {
                    Text(
                        text = line,
                        style = MaterialTheme.typography.bodySmall,
                        color = BradeniaColors.Muted,
                        composer = composer,
                        changed = 384,
                    )
                }
                composer.endReplaceGroup()
                // The spacer lies inside the non-empty branch, so the gap below appears only
                // together with the heading.
                Spacer(modifier = Modifier.height(8.dp), composer = composer, changed = 6)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

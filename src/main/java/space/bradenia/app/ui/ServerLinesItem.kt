/*
 * Renders the server lines as a titled block inside a lazy list item. The list is read from shared
 * state on each composition, so replacing that state's value redraws the block.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import space.bradenia.app.ui.theme.BradeniaColors

/** Lazy list item listing the server lines, shown only when there are any. */
internal class ServerLinesItem(
    private val serverLines: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // An empty list emits nothing, not even the heading or the spacer, so the item takes no
        // height.
        if (!serverLines.value.isEmpty()) {
            Text(
                text = "Server (Prabh)",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Lines are shown in list order, each in its own Text.
            for (line in serverLines.value) {
                Text(
                    text = line,
                    style = MaterialTheme.typography.bodySmall,
                    color = BradeniaColors.Muted,
                )
            }
            // This gap is added only when the block is shown.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/*
 * Bundles an icon, title, subtitle, danger flag and click callback for a utility entry.
 */
package space.bradenia.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class UtilityItem(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)

package space.bradenia.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Display details for a subscription tier: icon, accent, pitch and per-feature allowances.
internal data class TierInfo(
    val key: String,
    val label: String,
    val priceRupees: Int,
    val tagline: String,
    val highlight: String?, // optional badge text
    val icon: ImageVector,
    val accent: Color,
    val messages: String,
    val images: String,
    val documents: String,
    val voice: String,
    val videos: String,
)

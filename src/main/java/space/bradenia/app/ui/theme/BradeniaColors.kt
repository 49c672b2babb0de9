package space.bradenia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed palette with alpha FF on every colour; BradeniaTheme maps these into the Material colour
 * scheme, so renaming or dropping one breaks that mapping.
 */
object BradeniaColors {
    val Brand = Color(0xFF4F6EF7)
    val BrandDark = Color(0xFF3B57D4)
    val TealBar = Color(0xFF243B8C)
    val Accent = Color(0xFF6B8CFF)
    val ChatBg = Color(0xFFF4F6FB)
    val BubbleOut = Color(0xFFDCE6FF)
    val BubbleIn = Color(0xFFFFFFFF)
    val SurfaceSecure = Color(0xFFF7F8FC)
    val SurfaceCard = Color(0xFFFFFFFF)
    val Danger = Color(0xFFE53935)
    val Muted = Color(0xFF64748B)
    /**
     * Same value as TextPrimary; changing one does not change the other.
     */
    val OnDark = Color(0xFF0F172A)
    val TextPrimary = Color(0xFF0F172A)
    val Success = Color(0xFF059669)
    /** Green presence indicator. */
    val Online = Color(0xFF22C55E)
    /** Neutral offline indicator. */
    val Offline = Color(0xFF94A3B8)
}

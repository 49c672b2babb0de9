package space.bradenia.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Per-conversation chat colors. "chatBg" is the top of the chat background; when
 * "chatBgEnd" is set the chat background becomes a vertical gradient between them.
 * Outgoing bubbles use a flat "bubbleOut" fill and incoming bubbles a "bubbleIn" fill.
 * Each bubble can carry its own text color; without one, a dark or light text color
 * is picked from the bubble brightness.
 */
data class ChatThemePalette(
    val id: String,
    val label: String,
    val bar: Color,
    val chatBg: Color,
    val bubbleOut: Color,
    val bubbleIn: Color,
    /** If set - vertical gradient of the chat background (from chatBg to chatBgEnd). */
    val chatBgEnd: Color? = null,
    /** Text on my bubble; if null - picked automatically from the bubble brightness. */
    val textOut: Color? = null,
    /** Text on the peer bubble; if null - picked automatically from the bubble brightness. */
    val textIn: Color? = null,
) {
    /** Background brush of the whole chat area (solid or vertical gradient). */
    fun backgroundBrush(): Brush {
        // When chatBgEnd is null, end equals chatBg, so only the gradient branch ever reads a
        // distinct end color.
        val end = chatBgEnd ?: chatBg
        return if (chatBgEnd == null) {
            // A two-stop gradient of one color draws a solid fill, so callers always get a Brush,
            // whatever the palette.
            Brush.verticalGradient(listOf(chatBg, chatBg))
        } else {
            // Multi-stop fade: chatBg, the midpoint color at 35%, a slightly
            // transparent chatBgEnd at 70%, then chatBgEnd at the bottom.
            val t = 0.5f
            // Channel-wise average of chatBg and end with t = 0.5; for example, red 0.2 and 0.6
            // give 0.4. Alpha is forced opaque.
            val mid = Color(
                red = chatBg.red * (1f - t) + end.red * t,
                green = chatBg.green * (1f - t) + end.green * t,
                blue = chatBg.blue * (1f - t) + end.blue * t,
                alpha = 1f,
            )
            // Stops must rise from 0 to 1; the 0.95 alpha at 70% lets whatever is drawn beneath
            // show through slightly before the opaque bottom.
            Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to chatBg,
                    0.35f to mid,
                    0.7f to end.copy(alpha = 0.95f),
                    1.0f to end,
                ),
            )
        }
    }

    /**
     * An explicit textOut always wins over the computed contrast.
     */
    fun outgoingText(): Color = textOut ?: contrastOn(bubbleOut)

    /**
     * An explicit textIn always wins over the computed contrast.
     */
    fun incomingText(): Color = textIn ?: contrastOn(bubbleIn)

    companion object {
        /** Dark or light text color depending on the fill luminance. */
        fun contrastOn(bg: Color): Color {
            // Relative luminance without gamma (approximation).
            val lum = 0.299f * bg.red + 0.587f * bg.green + 0.114f * bg.blue
            // The weights sum to 1, so lum is in 0..1; white gives 1.0 and gets the dark text,
            // black gives 0 and gets the light text.
            return if (lum > 0.55f) Color(0xFF111B21) else Color(0xFFE9EDEF)
        }
    }
}

/*
 * Holds the fixed set of chat palettes and remembers which one each conversation uses. A palette
 * is chosen per peer key and stored as its id string in a private SharedPreferences file, under
 * the key "t_" followed by the peer key. set only records the id; get reads it back and resolves
 * it against defaults, so get always returns one of the listed palettes. No call order is needed:
 * get for a peer that was never set returns the classic palette.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * Keeps no state apart from the preferences file; every call opens the same file by name, so set
 * and get in any order see each other's writes within the process.
 */
object ChatThemes {
    /**
     * Preferences file name; changing it makes every saved choice unreadable, so all conversations
     * would fall back to classic.
     */
    private const val PREFS = "bradenia_chat_themes"

    /**
     * Ordered list of the 17 built-in palettes, eight flat and nine with chatBgEnd for a gradient
     * background. Every entry sets textOut and textIn, so contrastOn is never reached for these.
     * The ids are distinct and are what gets persisted, so renaming an id orphans saved choices;
     * the first entry also serves as the fallback in get.
     */
    val defaults: List<ChatThemePalette> = listOf(
        ChatThemePalette(
            "classic", "Classic",
            bar = Color(0xFF075E54),
            chatBg = Color(0xFFECE5DD),
            bubbleOut = Color(0xFFDCF8C6), // light green -> dark text
            bubbleIn = Color(0xFFFFFFFF),
            textOut = Color(0xFF111B21),
            textIn = Color(0xFF111B21),
        ),
        ChatThemePalette(
            "rose", "Rose",
            bar = Color(0xFF9F1239),
            chatBg = Color(0xFFFFF1F2),
            bubbleOut = Color(0xFFFECDD3), // pale pink -> dark text
            bubbleIn = Color(0xFFFFFFFF),
            textOut = Color(0xFF1C1917),
            textIn = Color(0xFF1C1917),
        ),
        ChatThemePalette(
            "slate", "Slate",
            bar = Color(0xFF334155),
            chatBg = Color(0xFFF8FAFC),
            bubbleOut = Color(0xFFE2E8F0), // light gray -> dark text
            bubbleIn = Color(0xFFFFFFFF),
            textOut = Color(0xFF0F172A),
            textIn = Color(0xFF0F172A),
        ),
        ChatThemePalette(
            "ocean", "Ocean",
            bar = Color(0xFF0E7490),
            chatBg = Color(0xFFECFEFF),
            bubbleOut = Color(0xFFA5F3FC), // pale blue -> dark text
            bubbleIn = Color(0xFFFFFFFF),
            textOut = Color(0xFF0C4A6E),
            textIn = Color(0xFF0F172A),
        ),
        ChatThemePalette(
            "grape", "Grape",
            bar = Color(0xFF5B21B6),
            chatBg = Color(0xFFF5F3FF),
            bubbleOut = Color(0xFFDDD6FE), // lilac -> dark plum text
            bubbleIn = Color(0xFFFFFFFF),
            textOut = Color(0xFF2E1065),
            textIn = Color(0xFF1E1B4B),
        ),
        ChatThemePalette(
            "neon", "Neon",
            // Dark background: dark text on the light outgoing bubble, light text on the dark incoming one.
            bar = Color(0xFF7C3AED),
            chatBg = Color(0xFF0F0A1A),
            bubbleOut = Color(0xFFA78BFA),
            bubbleIn = Color(0xFF1E1B4B),
            textOut = Color(0xFF0F0A1A),
            textIn = Color(0xFFEDE9FE),
        ),
        ChatThemePalette(
            "sunset", "Sunset",
            bar = Color(0xFFEA580C),
            chatBg = Color(0xFFFFF7ED),
            bubbleOut = Color(0xFFFDBA74), // peach -> brown text
            bubbleIn = Color(0xFFFFFFFF),
            textOut = Color(0xFF7C2D12),
            textIn = Color(0xFF1C1917),
        ),
        ChatThemePalette(
            "mint", "Mint",
            bar = Color(0xFF059669),
            chatBg = Color(0xFFECFDF5),
            bubbleOut = Color(0xFF6EE7B7), // mint -> dark teal text
            bubbleIn = Color(0xFFFFFFFF),
            textOut = Color(0xFF064E3B),
            textIn = Color(0xFF064E3B),
        ),
        // --- Gradient chat backgrounds ---
        // Each one = a vertical gradient from chatBg to chatBgEnd + readable bubbles.
        ChatThemePalette(
            "grad_sunset", "Sunset gradient",
            bar = Color(0xFFEA580C),
            chatBg = Color(0xFF7C2D12),
            bubbleOut = Color(0xFFFDBA74), // peach -> dark text
            bubbleIn = Color(0xFF431407),
            chatBgEnd = Color(0xFF1C1917),
            textOut = Color(0xFF1C1917),
            textIn = Color(0xFFFFF7ED),
        ),
        ChatThemePalette(
            "grad_ocean", "Ocean gradient",
            bar = Color(0xFF0284C7),
            chatBg = Color(0xFF0C4A6E),
            bubbleOut = Color(0xFF7DD3FC), // pale blue -> dark text
            bubbleIn = Color(0xFF082F49),
            chatBgEnd = Color(0xFF020617),
            textOut = Color(0xFF0C4A6E),
            textIn = Color(0xFFE0F2FE),
        ),
        ChatThemePalette(
            "grad_aurora", "Aurora gradient",
            bar = Color(0xFF14B8A6),
            chatBg = Color(0xFF134E4A),
            bubbleOut = Color(0xFF5EEAD4), // mint -> teal text
            bubbleIn = Color(0xFF042F2E),
            chatBgEnd = Color(0xFF022C22),
            textOut = Color(0xFF042F2E),
            textIn = Color(0xFFCCFBF1),
        ),
        ChatThemePalette(
            "grad_violet", "Violet gradient",
            bar = Color(0xFF8B5CF6),
            chatBg = Color(0xFF4C1D95),
            bubbleOut = Color(0xFFC4B5FD), // lilac -> plum text
            bubbleIn = Color(0xFF2E1065),
            chatBgEnd = Color(0xFF0F172A),
            textOut = Color(0xFF2E1065),
            textIn = Color(0xFFEDE9FE),
        ),
        ChatThemePalette(
            "grad_whatsapp", "Night WhatsApp",
            bar = Color(0xFF128C7E),
            chatBg = Color(0xFF0B141A),
            bubbleOut = Color(0xFF005C4B), // dark -> light text
            bubbleIn = Color(0xFF1F2C34),
            chatBgEnd = Color(0xFF111B21),
            textOut = Color(0xFFE9EDEF),
            textIn = Color(0xFFE9EDEF),
        ),
        ChatThemePalette(
            "grad_pearl", "Pearl soft",
            bar = Color(0xFF64748B),
            chatBg = Color(0xFFF1F5F9),
            bubbleOut = Color(0xFFE2E8F0), // light gray -> dark text
            bubbleIn = Color(0xFFFFFFFF),
            chatBgEnd = Color(0xFFE2E8F0),
            textOut = Color(0xFF0F172A),
            textIn = Color(0xFF0F172A),
        ),
        ChatThemePalette(
            "grad_ink", "Ink night",
            bar = Color(0xFF1E293B),
            chatBg = Color(0xFF0F172A),
            bubbleOut = Color(0xFF334155), // steel gray -> pale gray text
            bubbleIn = Color(0xFF1E293B),
            chatBgEnd = Color(0xFF020617),
            textOut = Color(0xFFF8FAFC),
            textIn = Color(0xFFE2E8F0),
        ),
        ChatThemePalette(
            "grad_sakura", "Sakura",
            bar = Color(0xFFDB2777),
            chatBg = Color(0xFFFDF2F8),
            bubbleOut = Color(0xFFFBCFE8), // pink -> dark berry text
            bubbleIn = Color(0xFFFFFFFF),
            chatBgEnd = Color(0xFFFCE7F3),
            textOut = Color(0xFF831843),
            textIn = Color(0xFF1C1917),
        ),
        ChatThemePalette(
            "grad_forest", "Forest dusk",
            bar = Color(0xFF166534),
            chatBg = Color(0xFF14532D),
            bubbleOut = Color(0xFF86EFAC), // light green -> dark forest text
            bubbleIn = Color(0xFF166534),
            chatBgEnd = Color(0xFF052E16),
            textOut = Color(0xFF052E16),
            textIn = Color(0xFFECFDF5),
        ),
    )

    /**
     * Returns the palette for a conversation. Example: with peer key "42" and "t_42" stored as
     * "ocean", the Ocean palette comes back; with it stored as "retired", which is in no entry of
     * defaults, firstOrNull finds nothing and the first entry, classic, is returned.
     */
    fun get(context: Context, peerKey: String): ChatThemePalette {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key yields the default "classic"; the elvis covers a null from the
        // platform-typed getString, so id is never null below.
        val id = prefs.getString("t_$peerKey", "classic") ?: "classic"
        // The two fallbacks agree only while classic stays first in defaults: a missing key looks
        // up "classic" by id, while an unknown id takes the first entry.
        return defaults.firstOrNull { it.id == id } ?: defaults.first()
    }

    /**
     * Stores themeId as given, without checking it against defaults; an unknown id is kept and
     * later resolves to the first palette in get.
     */
    fun set(context: Context, peerKey: String, themeId: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get in the same process already returns the new theme.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("t_$peerKey", themeId).apply()
    }
}

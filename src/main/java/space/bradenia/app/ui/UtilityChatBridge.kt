/*
 * Turns a utility tool result into a single chat message text and reads it back into a
 * UtilPayload; parse returns null when the text lacks the PREFIX and SUFFIX markers.
 */
package space.bradenia.app.ui

/**
 * Encodes a utility tool result into chat message text and parses it back.
 */
object UtilityChatBridge {
    private const val PREFIX = ""
    private const val SUFFIX = ""

    fun encode(toolId: String, title: String, body: String): String {
        // Keeps only letters, digits, '_' and '-', up to 32 characters, so "ocr tool!" becomes
        // "ocrtool".
        val safeId = toolId.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(32)
        // Caps the title at 80 and the body at 3500 characters, separated by a newline.
        return "$PREFIX$safeId$SUFFIX${title.take(80)}\n${body.take(3500)}"
    }

    fun parse(text: String?): UtilPayload? {
        if (text.isNullOrBlank() || !text.startsWith(PREFIX)) return null
        val end = text.indexOf(SUFFIX)
        // The tool id is read from index 12, so parse requires SUFFIX to occur after that index.
        if (end <= 12) return null
        val toolId = text.substring(12, end)
        val rest = text.substring(end + 1).trimStart(*charArrayOf())
        val lines = rest.split(*charArrayOf(), limit = 2)
        val title = lines.getOrNull(0) ?: toolId
        // With only one split piece, the body falls back to the whole remainder.
        val body = lines.getOrNull(1) ?: rest
        return UtilPayload(toolId, title, body)
    }

    data class UtilPayload(
        val toolId: String,
        val title: String,
        val body: String,
    )
}

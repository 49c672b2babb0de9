package space.bradenia.app.ui

// A media send kept for retry: the chosen filename and the exact (possibly
// re-encoded) bytes, so a retry sends the same name and content.
internal data class PendingMediaSend(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val durationSeconds: Int?,
)

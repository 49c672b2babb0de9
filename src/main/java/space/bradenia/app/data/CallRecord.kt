/*
 * Holds one call's id, direction, status, start time and optional duration.
 */
package space.bradenia.app.data

data class CallRecord(
    val callId: String,
    val direction: String,
    val status: String,
    val startedAt: String,
    val durationSeconds: Int?
)

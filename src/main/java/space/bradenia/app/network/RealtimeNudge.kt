package space.bradenia.app.network

import org.json.JSONObject

/**
 * A decoded Realtime broadcast nudge.
 *
 * Only `kind` and `from` are parsed into named fields; everything else is
 * read by key from the raw `payload` JSONObject.
 */
data class RealtimeNudge(
    /** The nudge type. */
    val kind: String,
    /** Sender id, if present. */
    val from: String?,
    /** The full decoded payload object, for kind-specific fields. */
    val payload: JSONObject,
)

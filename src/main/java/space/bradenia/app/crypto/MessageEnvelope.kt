/*
 * Turns message payloads into plain strings and back. Text with reply details, reactions and
 * locations each get their own prefix followed by a JSON object. Decoders check the prefix and
 * fall back instead of throwing, so unprefixed text passes through unchanged and malformed JSON
 * yields the raw text or null.
 */
package space.bradenia.app.crypto

import org.json.JSONObject

/**
 * No prefix here starts another, so startsWith picks out each packet kind unambiguously.
 */
const val ENV_MAGIC = "GZ1:"

const val REACT_MAGIC = "GZR1:"

const val LOCATION_MAGIC = "GZLOC1:"

val REACTION_EMOJIS = listOf("😂", "😢", "❤️", "😮", "😡", "👍")

object MessageEnvelope {
    fun encodeText(body: String, reply: ReplyMeta?): String {
        // Text without a reply is sent bare with no prefix, and decodeText returns it as is.
        if (reply == null) return body
        val replyJson = JSONObject().put("id", reply.id).put("from", reply.from).put("kind", reply.kind).put("preview", reply.preview)
        val root = JSONObject().put("b", body).put("reply", replyJson)
        return ENV_MAGIC + root.toString()
    }

    fun decodeText(plain: String): Pair<String, ReplyMeta?> {
        if (!plain.startsWith(ENV_MAGIC)) return plain to null
        return try {
            val root = JSONObject(plain.substring(ENV_MAGIC.length))
            val body = if (root.has("b")) root.optString("b", "") else ""
            val replyObj = root.optJSONObject("reply")
            val reply = if (replyObj == null) null else ReplyMeta(
                id = replyObj.optString("id", ""),
                from = replyObj.optString("from", ""),
                kind = replyObj.optString("kind", "text"),
                preview = replyObj.optString("preview", "")
            )
            body to reply
        } catch (_: Exception) {
            // A prefixed string that is not valid JSON is returned whole, prefix included.
            plain to null
        }
    }

    fun encodeReaction(targetMsgId: String, emoji: String?): String {
        val root = JSONObject().put("target", targetMsgId).put("emoji", emoji)
        return REACT_MAGIC + root.toString()
    }

    fun isReactionPacket(plain: String): Boolean = plain.startsWith(REACT_MAGIC)

    fun decodeReaction(plain: String): Pair<String, String?>? {
        return try {
            val root = JSONObject(plain.substring(REACT_MAGIC.length))
            val target = root.optString("target", "")
            // A missing or empty target discards the packet. put with a null emoji drops the key,
            // and isNull is also true for a missing key, so the emoji decodes back to null.
            if (target.isEmpty()) null else target to if (root.isNull("emoji")) null else root.optString("emoji", null)
        } catch (_: Exception) { null }
    }

    fun encodeLocation(lat: Double, lng: Double): String =
        LOCATION_MAGIC + JSONObject().put("lat", lat).put("lng", lng).toString()

    fun isLocationPacket(plain: String?): Boolean = plain?.startsWith(LOCATION_MAGIC) == true

    fun decodeLocation(plain: String): Pair<Double, Double>? = try {
        val root = JSONObject(plain.substring(LOCATION_MAGIC.length))
        // getDouble throws on a missing or non-numeric field, so a partial location gives null.
        root.getDouble("lat") to root.getDouble("lng")
    } catch (_: Exception) { null }
}

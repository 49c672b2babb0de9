package space.bradenia.app.data

import org.json.JSONObject
import space.bradenia.app.data.local.dao.MessageDao

object ReactionStore {

    /**
     * Apply a reaction to [targetMsgId]:
     * - [reactorUsername] + [emoji] non-null → add / replace
     * - [reactorUsername] + [emoji] null    → remove
     */
    suspend fun apply(
        dao: MessageDao,
        targetMsgId: String,
        reactorUsername: String,
        emoji: String?
    ) {
        // Reactions for a message not in the database are silently dropped.
        val target = dao.getById(targetMsgId) ?: return
        // A missing or unparseable reactions value is treated as empty, so one bad row never
        // blocks new reactions.
        val current = try { JSONObject(target.reactions ?: "{}") } catch (e: Exception) { JSONObject() }
        if (emoji != null) {
            current.put(reactorUsername, emoji)
        } else {
            current.remove(reactorUsername)
        }
        // An empty map is stored as null rather than "{}", keeping "no reactions" in a single
        // form.
        val newJson = if (current.length() == 0) null else current.toString()
        dao.updateReactions(targetMsgId, newJson)
    }

    /** Parse the DB-stored JSON string into a {username → emoji} map. */
    fun parse(reactionsJson: String?): Map<String, String> {
        if (reactionsJson == null) return emptyMap()
        return try {
            val obj = JSONObject(reactionsJson)
            obj.keys().asSequence().associateWith { obj.getString(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }
}

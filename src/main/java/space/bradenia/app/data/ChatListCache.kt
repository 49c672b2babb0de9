/*
 * Keeps the chat list, group summaries and pending invite count in volatile fields and mirrors
 * them to SharedPreferences as one JSON string. persist writes the current fields, and
 * loadFromDisk parses that string back. loadFromDisk replaces memory only when the saved data has
 * entries or was saved as deliberately empty. update, clearUnread and prependGroup change memory
 * first and write to disk only when given a Context. clear wipes memory, and it wipes the
 * preferences file only when given a Context.
 */
package space.bradenia.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory cache of the chat list, groups and pending invite count.
 *
 * Persisted to SharedPreferences so it can be restored on start.
 */
object ChatListCache {
    private const val PREFS = "bradenia_chat_list_cache"
    /**
     * One preferences key holds the whole serialized cache, so persist and loadFromDisk must use
     * the same key.
     */
    private const val KEY_JSON = "cache_v1"

    /**
     * Set by update, prependGroup or a successful load, and reset by clear so that the next
     * loadFromDisk reads the disk again.
     */
    @Volatile var hasLoadedOnce: Boolean = false
    @Volatile var chats: List<ChatRepository.ChatListItem> = emptyList()
    @Volatile var groups: List<GroupSummary> = emptyList()
    @Volatile var pendingInviteCount: Int = 0

    /** Load last persisted list into memory. */
    fun loadFromDisk(context: Context) {
        // Skips the disk read only when memory already holds entries; after a load that left both
        // lists empty, the disk is read again.
        if (hasLoadedOnce && (chats.isNotEmpty() || groups.isNotEmpty())) return
        try {
            val raw = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_JSON, null) ?: return
            // A parse error anywhere below falls to the catch before the fields are assigned, so
            // memory keeps its previous contents.
            val o = JSONObject(raw)
            val chatArr = o.optJSONArray("chats") ?: JSONArray()
            val groupArr = o.optJSONArray("groups") ?: JSONArray()
            val outChats = mutableListOf<ChatRepository.ChatListItem>()
            for (i in 0 until chatArr.length()) {
                val c = chatArr.optJSONObject(i) ?: continue
                val u = c.optString("username")
                // Entries without a username are dropped; clearUnread matches chats by username.
                if (u.isBlank()) continue
                // persist writes empty strings for an absent avatar, photo URL or time, and these
                // become null again here.
                outChats.add(
                    ChatRepository.ChatListItem(
                        username = u,
                        displayName = c.optString("displayName", u),
                        avatar = c.optString("avatar").takeIf { it.isNotBlank() },
                        avatarPhotoUrl = c.optString("avatarPhotoUrl").takeIf { it.isNotBlank() },
                        lastTime = c.optString("lastTime").takeIf { it.isNotBlank() },
                        unread = c.optInt("unread", 0),
                        lastPreview = c.optString("lastPreview", ""),
                        lastKind = c.optString("lastKind", "text"),
                    )
                )
            }
            val outGroups = mutableListOf<GroupSummary>()
            for (i in 0 until groupArr.length()) {
                val g = groupArr.optJSONObject(i) ?: continue
                val id = g.optString("groupId")
                // Groups without an id are skipped, because prependGroup removes duplicates by
                // groupId.
                if (id.isBlank()) continue
                outGroups.add(
                    GroupSummary(
                        groupId = id,
                        name = g.optString("name", "Group"),
                        description = g.optString("description", ""),
                        role = g.optString("role", "member"),
                        memberCount = g.optInt("memberCount", 0),
                        groupPhotoUrl = g.optString("groupPhotoUrl").takeIf { it.isNotBlank() },
                    )
                )
            }
            // Empty lists are applied only if persist marked them loadedEmpty. For example,
            // {"chats":[],"groups":[],"loadedEmpty":true} sets both lists empty and hasLoadedOnce
            // true. If every entry was dropped and the flag is absent, nothing changes and
            // hasLoadedOnce stays false.
            if (outChats.isNotEmpty() || outGroups.isNotEmpty() || o.optBoolean("loadedEmpty", false)) {
                chats = outChats
                groups = outGroups
                pendingInviteCount = o.optInt("invites", 0)
                hasLoadedOnce = true
            }
        } catch (_: Exception) {
            // Corrupt cache is ignored.
        }
    }

    /**
     * Replaces all three values together and marks the cache loaded. Without a Context, the change
     * stays in memory only until a later persist.
     */
    fun update(
        chats: List<ChatRepository.ChatListItem>,
        groups: List<GroupSummary>,
        pendingInviteCount: Int,
        context: Context? = null,
    ) {
        this.chats = chats
        this.groups = groups
        this.pendingInviteCount = pendingInviteCount
        hasLoadedOnce = true
        context?.let { persist(it) }
    }

    /**
     * Serializes whatever the fields hold when called, writing nulls as empty strings so that
     * loadFromDisk can map them back.
     */
    fun persist(context: Context) {
        try {
            val chatArr = JSONArray()
            chats.forEach { c ->
                chatArr.put(
                    JSONObject().apply {
                        put("username", c.username)
                        put("displayName", c.displayName)
                        put("avatar", c.avatar ?: "")
                        put("avatarPhotoUrl", c.avatarPhotoUrl ?: "")
                        put("lastTime", c.lastTime ?: "")
                        put("unread", c.unread)
                        put("lastPreview", c.lastPreview)
                        put("lastKind", c.lastKind)
                    }
                )
            }
            val groupArr = JSONArray()
            groups.forEach { g ->
                groupArr.put(
                    JSONObject().apply {
                        put("groupId", g.groupId)
                        put("name", g.name)
                        put("description", g.description)
                        put("role", g.role)
                        put("memberCount", g.memberCount)
                        put("groupPhotoUrl", g.groupPhotoUrl ?: "")
                    }
                )
            }
            val o = JSONObject().apply {
                put("chats", chatArr)
                put("groups", groupArr)
                put("invites", pendingInviteCount)
                // Tells loadFromDisk that the empty lists were real data, so it applies them
                // instead of ignoring them.
                put("loadedEmpty", chats.isEmpty() && groups.isEmpty())
            }
            // apply() writes asynchronously, so the data may not be on disk yet when this returns.
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, o.toString())
                .apply()
        } catch (_: Exception) {
        }
    }

    fun clearUnread(username: String, context: Context? = null) {
        // Builds a new list instead of editing the old one and resets only unread; a username that
        // is not present leaves every entry as it was.
        chats = chats.map { if (it.username == username) it.copy(unread = 0) else it }
        context?.let { try { persist(it) } catch (_: Exception) {} }
    }

    fun prependGroup(group: GroupSummary, context: Context? = null) {
        // Puts the group first and drops any older entry with the same groupId; for example, [B,
        // A] plus A gives [A, B].
        groups = listOf(group) + groups.filter { it.groupId != group.groupId }
        hasLoadedOnce = true
        context?.let { persist(it) }
    }

    fun clear(context: Context? = null) {
        chats = emptyList()
        groups = emptyList()
        pendingInviteCount = 0
        // With a Context, the preferences file is cleared, so the next loadFromDisk finds nothing.
        // Without one, the old data stays on disk and a later load brings it back.
        hasLoadedOnce = false
        try {
            context?.applicationContext
                ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()
                ?.clear()
                ?.apply()
        } catch (_: Exception) {
        }
    }
}

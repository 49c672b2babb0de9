/*
 * Keeps a snapshot of admin-screen data for each group in memory and mirrors a reduced form to
 * shared preferences under "g_" plus the group id. Only the group info and the sticky admin flag
 * are persisted, so a snapshot restored from disk has empty member and join-request lists. put
 * replaces the sticky flag outright, while patchAdmin can only set it and never clears it. Disk
 * writes happen only when a context is passed, and storage errors are swallowed so the in-memory
 * cache keeps working.
 */
package space.bradenia.app.data

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

import space.bradenia.app.data.GroupChatRepository.GroupInfo
import space.bradenia.app.data.GroupChatRepository.GroupMemberSummary
import space.bradenia.app.data.GroupChatRepository.JoinRequest

object GroupAdminCache {
    data class Snapshot(
        val info: GroupInfo?,
        val members: List<GroupMemberSummary>,
        val joinRequests: List<JoinRequest>,
        val stickyAdmin: Boolean
    )

    /**
     * Because this is a concurrent map, each single get, put or remove is atomic across threads.
     */
    private val map = ConcurrentHashMap<String, Snapshot>()
    private const val PREFS = "bradenia_group_admin_cache"

    fun get(groupId: String): Snapshot? = map[groupId]

    fun put(groupId: String, snap: Snapshot, context: Context? = null) {
        map[groupId] = snap
        if (context != null) persistLight(context, groupId, snap)
    }

    /** Marks an already cached snapshot as sticky admin; does nothing if the group is not cached. */
    fun patchAdmin(groupId: String, admin: Boolean, context: Context? = null) {
        val cur = map[groupId] ?: return
        // The old value is ORed in, so patchAdmin(id, false) leaves a true flag true.
        val next = cur.copy(stickyAdmin = admin || cur.stickyAdmin)
        map[groupId] = next
        if (context != null) persistLight(context, groupId, next)
    }

    /** Returns the in-memory snapshot, or a minimal one restored from disk. */
    fun hydrateFromDisk(context: Context, groupId: String): Snapshot? {
        // Memory is checked first, so disk is read only on a cache miss.
        map[groupId]?.let { return it }
        return try {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("g_$groupId", null) ?: return null
            val o = JSONObject(raw)
            val sticky = o.optBoolean("stickyAdmin", false)
            val info = GroupInfo(
                id = groupId,
                name = o.optString("name", "Group"),
                description = o.optString("description", ""),
                sendPermission = o.optString("sendPermission", "all"),
                memberCount = o.optInt("memberCount", 0),
                isAdmin = o.optBoolean("isAdmin", sticky) || sticky,
                joinEnabled = o.optBoolean("joinEnabled", false),
                joinCode = if (o.isNull("joinCode")) null else o.optString("joinCode"),
                pendingJoinRequestCount = o.optInt("pendingJoinRequestCount", 0),
                groupPhotoUrl = if (o.isNull("groupPhotoUrl")) null else o.optString("groupPhotoUrl")
            )
            // The restored snapshot is also put into memory, so later get calls find it without
            // touching disk.
            val snap = Snapshot(info, emptyList(), emptyList(), sticky || info.isAdmin)
            map[groupId] = snap
            snap
        } catch (e: Exception) {
            null
        }
    }

    fun remove(context: Context?, groupId: String) {
        map.remove(groupId)
        if (context != null) {
            try {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    ?.edit()
                    ?.remove("g_$groupId")
                    ?.apply()
            } catch (e: Exception) {}
        }
    }

    fun clear(context: Context? = null) {
        map.clear()
        if (context != null) {
            try {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
            } catch (e: Exception) {}
        }
    }

    private fun persistLight(context: Context, groupId: String, snap: Snapshot) {
        try {
            // A snapshot without info stays in memory only and leaves any entry already stored on
            // disk unchanged.
            val info = snap.info ?: return
            val o = JSONObject()
                .put("stickyAdmin", snap.stickyAdmin)
                .put("name", info.name)
                .put("description", info.description)
                .put("sendPermission", info.sendPermission)
                .put("memberCount", info.memberCount)
                .put("isAdmin", info.isAdmin || snap.stickyAdmin)
                .put("joinEnabled", info.joinEnabled)
                .put("joinCode", info.joinCode)
                .put("pendingJoinRequestCount", info.pendingJoinRequestCount)
                .put("groupPhotoUrl", info.groupPhotoUrl)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("g_$groupId", o.toString())
                .apply()
        } catch (e: Exception) {}
    }
}

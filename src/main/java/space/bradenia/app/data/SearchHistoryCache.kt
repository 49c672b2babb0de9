/*
 * Keeps up to 20 recently viewed profiles, newest first, both in a volatile in-memory list and in
 * SharedPreferences as a JSON array of objects with short keys u, d, a and p. recentProfiles loads
 * the stored array on demand, and addProfile and removeProfile rewrite both the memory copy and
 * the stored string.
 */
package space.bradenia.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object SearchHistoryCache {
    private const val PREF    = "bradenia_search_history_v2"
    private const val KEY     = "recent_profiles"
    private const val MAX     = 20

    data class RecentProfile(
        val username:       String,
        val displayName:    String,
        val avatar:         String?,
        val avatarPhotoUrl: String?
    )

    @Volatile private var memory: List<RecentProfile> = emptyList()

    fun recentProfiles(context: Context): List<RecentProfile> {
        /**
         * An empty cached list is not treated as loaded, so an empty history re-reads preferences
         * on every call.
         */
        if (memory.isNotEmpty()) return memory
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "[]") ?: "[]"
        /**
         * A parse failure on any entry discards the whole list rather than keeping the readable
         * entries.
         */
        memory = try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                RecentProfile(
                    username       = o.getString("u"),
                    displayName    = o.optString("d", o.getString("u")),
                    avatar         = o.optString("a", null).takeIf { v -> v.isNotBlank() && v != "null" },
                    avatarPhotoUrl = o.optString("p", null).takeIf { v -> v.isNotBlank() && v != "null" }
                )
            }
        } catch (e: Exception) { emptyList() }
        return memory
    }

    fun recent(context: Context): List<String> = recentProfiles(context).map { it.username }

    /**
     * The trimmed query becomes the display name, and its lowercase form becomes the username.
     */
    fun add(context: Context, query: String) =
        addProfile(context, RecentProfile(query.trim().lowercase(), query.trim(), null, null))

    fun addProfile(context: Context, user: RecentProfile) {
        val norm = user.username.trim().lowercase()
        // Names shorter than two characters after trimming are ignored, so " a " is never stored.
        if (norm.length < 2) return
        // For example, with [bob, amy] stored, adding "Amy" gives [amy, bob]: the old entry is
        // dropped first, so a name never appears twice.
        val updated = listOf(user.copy(username = norm)) + recentProfiles(context).filter { it.username != norm }
        // Anything past MAX falls off the end, so the oldest entries go first.
        val next = updated.take(MAX)
        memory = next
        val arr = JSONArray()
        next.forEach { p ->
            arr.put(JSONObject().apply {
                put("u", p.username); put("d", p.displayName)
                put("a", p.avatar ?: JSONObject.NULL)
                put("p", p.avatarPhotoUrl ?: JSONObject.NULL)
            })
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    fun removeProfile(context: Context, username: String) {
        // Removal matches on the same trimmed, lowercase form that addProfile stores.
        val norm = username.trim().lowercase()
        val next = recentProfiles(context).filter { it.username != norm }
        memory = next
        val arr = JSONArray()
        next.forEach { p ->
            arr.put(JSONObject().apply {
                put("u", p.username); put("d", p.displayName)
                put("a", p.avatar ?: JSONObject.NULL)
                put("p", p.avatarPhotoUrl ?: JSONObject.NULL)
            })
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    fun clearAll(context: Context) {
        memory = emptyList()
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    /** Convenience: store a full profile from a DiscoveredUser. */
    fun addFromDiscovered(context: Context, user: DiscoveredUser) =
        addProfile(context, RecentProfile(
            username       = user.username,
            displayName    = user.displayName.ifBlank { user.username },
            avatar         = user.avatar,
            avatarPhotoUrl = user.avatarPhotoUrl
        ))
}

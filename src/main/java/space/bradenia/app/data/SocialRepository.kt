/*
 * Wraps the server's social endpoints for user search, suggestions, friends and blocking, each as
 * a suspend call through ApiClient. Every method first reads the session token from SessionManager
 * and stops early without it. It then sends a named action with a small map body and checks the
 * response's "ok" flag. List queries turn failure into an empty list and go through
 * parseUserArray. Mutations return a SimpleResult that carries the server's error text.
 */
package space.bradenia.app.data

import android.content.Context
import org.json.JSONArray
import space.bradenia.app.network.ApiClient

object SocialRepository {

    suspend fun searchUsers(context: Context, query: String): List<DiscoveredUser> {
        // With no stored token this returns an empty list, so callers cannot tell a logged-out
        // state from a search with no matches.
        val token = SessionManager.getToken(context) ?: return emptyList()
        val body = mapOf("query" to query)
        val resp = ApiClient.call("searchUsers", body, token = token)
        // A missing or false "ok" gives an empty list, but when "ok" is true a missing "results"
        // key makes getJSONArray throw JSONException.
        if (!resp.optBoolean("ok", false)) return emptyList()
        val arr = resp.getJSONArray("results")
        return parseUserArray(arr)
    }

    suspend fun getSuggestedUsers(
        context: Context,
        offset: Int = 0,
        limit: Int = 15
    ): List<DiscoveredUser> {
        val token = SessionManager.getToken(context) ?: return emptyList()
        // Offset and limit go into the body unchanged, with 0 and 15 as the defaults.
        val body = mapOf("offset" to offset, "limit" to limit)
        val resp = ApiClient.call("getSuggestedUsers", body, token = token)
        if (!resp.optBoolean("ok", false)) return emptyList()
        return parseUserArray(resp.getJSONArray("suggestions"))
    }

    suspend fun getFriends(context: Context): List<DiscoveredUser> {
        val token = SessionManager.getToken(context) ?: return emptyList()
        val resp = ApiClient.call("getFriends", emptyMap<String, Any>(), token = token)
        if (!resp.optBoolean("ok", false)) return emptyList()
        return parseUserArray(resp.getJSONArray("friends"))
    }

    suspend fun getBlocked(context: Context): List<DiscoveredUser> {
        val token = SessionManager.getToken(context) ?: return emptyList()
        val resp = ApiClient.call("getBlocked", emptyMap<String, Any>(), token = token)
        if (!resp.optBoolean("ok", false)) return emptyList()
        val arr = resp.getJSONArray("blocked")
        // This array holds bare username strings rather than objects, so each entry gets the
        // "letter" avatar, its username as display name and no photo URL.
        return (0 until arr.length()).map { i ->
            val username = arr.getString(i)
            DiscoveredUser(username = username, avatar = "letter", displayName = username, avatarPhotoUrl = null)
        }
    }

    suspend fun addFriend(context: Context, username: String): SimpleResult {
        // A missing token yields "not_logged_in", a server failure yields its "error" string, or
        // "unknown_error" if that string is absent.
        val token = SessionManager.getToken(context) ?: return SimpleResult.Failure("not_logged_in")
        val resp = ApiClient.call("addFriend", mapOf("username" to username), token = token)
        return if (resp.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(resp.optString("error", "unknown_error"))
    }

    suspend fun removeFriend(context: Context, username: String): SimpleResult {
        val token = SessionManager.getToken(context) ?: return SimpleResult.Failure("not_logged_in")
        val resp = ApiClient.call("removeFriend", mapOf("username" to username), token = token)
        return if (resp.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(resp.optString("error", "unknown_error"))
    }

    suspend fun blockUser(context: Context, username: String): SimpleResult {
        val token = SessionManager.getToken(context) ?: return SimpleResult.Failure("not_logged_in")
        val resp = ApiClient.call("blockUser", mapOf("username" to username), token = token)
        return if (resp.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(resp.optString("error", "unknown_error"))
    }

    suspend fun unblockUser(context: Context, username: String): SimpleResult {
        val token = SessionManager.getToken(context) ?: return SimpleResult.Failure("not_logged_in")
        val resp = ApiClient.call("unblockUser", mapOf("username" to username), token = token)
        return if (resp.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(resp.optString("error", "unknown_error"))
    }

    private fun parseUserArray(arr: org.json.JSONArray): List<DiscoveredUser> {
        return (0 until arr.length()).map { i ->
            val u = arr.getJSONObject(i)
            DiscoveredUser(
                username       = u.getString("username"),
                avatar         = u.optString("avatar", "letter"),
                displayName    = u.optString("displayName", u.getString("username")),
                avatarPhotoUrl = if (u.isNull("avatarPhotoUrl")) null else u.optString("avatarPhotoUrl", null)
            )
        }
    }
}

/*
 * Asks the server for the call history with one user and turns each returned JSON entry into a
 * CallRecord. It returns an empty list when no session token is stored or the response is not
 * marked ok.
 */
package space.bradenia.app.data

import android.content.Context
import space.bradenia.app.network.ApiClient

object CallRepository {
    suspend fun getCallHistory(context: Context, withUsername: String): List<CallRecord> {
        val token = SessionManager.getToken(context) ?: return emptyList()
        val result = ApiClient.call(
            "getCallHistory",
            mapOf("withUsername" to withUsername),
            token
        )
        if (!result.optBoolean("ok", false)) return emptyList()
        val arr = result.getJSONArray("calls")
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            // A missing direction, status or startedAt gets a default, while an explicit JSON null
            // duration stays null instead of becoming 0.
            CallRecord(
                callId = c.getString("callId"),
                direction = c.optString("direction", "outgoing"),
                status = c.optString("status", "ended"),
                startedAt = c.optString("startedAt", ""),
                durationSeconds = if (c.isNull("durationSeconds")) null else c.optInt("durationSeconds")
            )
        }
    }
}

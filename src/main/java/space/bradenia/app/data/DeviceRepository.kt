/*
 * Lists and revokes devices through ApiClient, using the session token from SessionManager; with
 * no token or no ok=true reply, each call returns an empty list or false.
 */
package space.bradenia.app.data

import android.content.Context
import space.bradenia.app.network.ApiClient

object DeviceRepository {

    suspend fun getDevices(context: Context): List<DeviceInfo> {
        val token = SessionManager.getToken(context) ?: return emptyList()
        val res = ApiClient.call("getDevices", emptyMap(), token)
        if (!res.optBoolean("ok", false)) return emptyList()
        // An ok reply must carry a devices array, or getJSONArray throws.
        val arr = res.getJSONArray("devices")
        return (0 until arr.length()).map { i ->
            val d = arr.getJSONObject(i)
            // Only deviceId is required and throws if absent; other fields fall back to defaults.
            DeviceInfo(
                deviceId = d.getString("deviceId"),
                label = d.optString("label", "Device"),
                userAgent = d.optString("userAgent", ""),
                firstSeen = d.optString("firstSeen", ""),
                lastSeen = d.optString("lastSeen", ""),
                isActiveSession = d.optBoolean("isActiveSession", false)
            )
        }
    }

    suspend fun revokeDevice(context: Context, deviceId: String): Boolean {
        val token = SessionManager.getToken(context) ?: return false
        val res = ApiClient.call("revokeDevice", mapOf("deviceId" to deviceId), token)
        // A missing ok field counts as failure.
        return res.optBoolean("ok", false)
    }
}

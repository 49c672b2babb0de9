package space.bradenia.app.notifications

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient

/**
 * Keeps the current FCM token registered on the server for this device.
 */
object FcmTokenSync {

    private const val TAG = "BradeniaFCM"
    private const val PREFS = "bradenia_fcm_sync"

    private const val KEY_LAST_TOKEN = "last_registered_fcm_token"
    /**
     * Holds wall-clock milliseconds, so changing the device clock can shorten or stretch the
     * six-hour window.
     */
    private const val KEY_LAST_OK_MS  = "last_registered_ok_ms"

    /**
     * Re-register if the token changed OR it has been more than [RE_REGISTER_MS] since the last successful call.
     */
    private const val RE_REGISTER_MS = 6 * 60 * 60 * 1000L   // 6 hours

    /**
     * Primary entry point. Internally uses suspendCancellableCoroutine to wait for the Firebase Task so the
     * caller does not need to wire listeners.
     *
     * Pass `force = true` to bypass the "already registered" check.
     */
    suspend fun syncIfNeeded(context: Context, force: Boolean = false) {
        // The session token is checked first, so the server call is never made without auth.
        val sessionToken = SessionManager.getToken(context)
        if (sessionToken == null) {
            Log.w(TAG, "syncIfNeeded: no session token yet")
            return
        }

        val current = getCurrentFcmToken()
        if (current.isNullOrBlank()) {
            Log.e(TAG, "syncIfNeeded: FirebaseMessaging.token returned null — check google-services.json / Play Services")
            return
        }

        registerIfNeeded(context, current, sessionToken, force)
    }

    /**
     * Registers a token value the caller already knows, skipping the getToken round-trip.
     * Always sends it, regardless of the cached record.
     */
    suspend fun registerToken(context: Context, token: String) {
        // Without a session the token is dropped silently, and the next syncIfNeeded after login
        // fetches it again.
        val sessionToken = SessionManager.getToken(context) ?: return
        registerIfNeeded(context, token, sessionToken, force = true)
    }

    private suspend fun registerIfNeeded(context: Context, token: String, sessionToken: String, force: Boolean = false) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getString(KEY_LAST_TOKEN, null)
        val lastOk = prefs.getLong(KEY_LAST_OK_MS, 0L)
        // lastOk defaults to 0 when nothing is stored, so the first call after install or after
        // forgetLocalRecord is always stale, e.g. now minus 0 far exceeds 21,600,000 ms.
        val stale = System.currentTimeMillis() - lastOk > RE_REGISTER_MS

        // Skips only when the token matches, the last success is within six hours and force is
        // false; any one of these failing sends the request.
        if (!force && last == token && !stale) {
            Log.i(TAG, "FCM token already registered (fresh)")
            return
        }

        val deviceId = SessionManager.getOrCreateDeviceId(context)
        Log.i(TAG, "registering FCM token deviceId=$deviceId force=$force stale=$stale len=${token.length}")
        val result = ApiClient.call(
            "saveFcmToken",
            mapOf(
                "deviceId" to deviceId,
                "fcmToken" to token
            ),
            sessionToken
        )

        // The cache is written only on an "ok" reply, so a failed call leaves the old record and
        // the next sync retries.
        if (result.optBoolean("ok", false)) {
            prefs.edit()
                .putString(KEY_LAST_TOKEN, token)
                .putLong(KEY_LAST_OK_MS, System.currentTimeMillis())
                .apply()
            Log.i(TAG, "saveFcmToken OK")
        } else {
            Log.e(TAG, "saveFcmToken FAILED: ${result.optString("error")} full=$result")
        }
    }

    /**
     * Every path resumes with a token or null and never throws, so callers treat a Firebase
     * failure the same as a missing token.
     */
    private suspend fun getCurrentFcmToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (cont.isActive) cont.resume(token) {}
            }.addOnFailureListener { e ->
                Log.e(TAG, "FirebaseMessaging.token failed: ${e.message}")
                if (cont.isActive) cont.resume(null) {}
            }
        } catch (e: Exception) {
            Log.e(TAG, "FirebaseMessaging.getInstance threw", e)
            if (cont.isActive) cont.resume(null) {}
        }
    }

    /**
     * Wipe the locally-cached "last registered" record so the next [syncIfNeeded] / [registerToken] call
     * will re-send the token to the server even if the value matches what we sent before.
     */
    fun forgetLocalRecord(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LAST_TOKEN)
            .remove(KEY_LAST_OK_MS)
            .apply()
    }

    /**
     * Wipe the cache so the next sync re-registers the token.
     */
    fun forceReregister(context: Context) {
        forgetLocalRecord(context)
    }
}

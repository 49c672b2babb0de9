package space.bradenia.app.network

import android.content.Context
import android.util.Log
import org.json.JSONObject
import space.bradenia.app.data.SessionManager

/**
 * Fetches (and caches) the config the app needs to open a realtime channel:
 * the Supabase URL, the anon key and the channel/topic name.
 *
 * 1. Calls the server's `getRealtimeChannel` action via [ApiClient].
 * 2. The server returns a channel/topic name, the Supabase URL and the anon key.
 * 3. Caches the config so repeated callers don't each make their own network round trip.
 */
object RealtimeConfigProvider {

    private const val TAG = "BradeniaRealtime"

    /**
     * Volatile makes a stored config visible to every thread without a lock. Two callers that both
     * miss the cache each fetch, and the later store wins.
     */
    @Volatile
    private var cached: RealtimeConfig? = null

    /**
     * Holds the last human-readable reason [get] returned null.
     * Cleared on successful fetch and on [clear].
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Returns the cached config if already fetched, otherwise fetches a fresh
     * one. Returns null if the network call fails or required fields are
     * missing/blank.
     */
    suspend fun get(context: Context): RealtimeConfig? {
        // A cached config is returned without re-checking the token; only clear or invalidate drop
        // it.
        cached?.let { return it }

        // getToken() itself can throw; report that instead of propagating it.
        val token = try {
            SessionManager.getToken(context)
        } catch (e: Exception) {
            Log.e(TAG, "getToken threw unexpectedly: ${e.message}", e)
            lastError = "couldn't read local session (${e.message})"
            return null
        }

        if (token == null) {
            Log.w(TAG, "getRealtimeChannel skipped: no session token (not logged in yet)")
            lastError = "not logged in yet"
            return null
        }

        // Any exception from the call becomes a null result plus lastError, so callers never see
        // it thrown.
        val result = try {
            ApiClient.call("getRealtimeChannel", emptyMap(), token = token)
        } catch (e: Exception) {
            Log.e(TAG, "getRealtimeChannel network call threw: ${e.message}", e)
            lastError = "network error reaching the server (${e.message})"
            return null
        }

        // A body with no "ok" field counts as a failure, the same as ok=false.
        if (!result.optBoolean("ok", false)) {
            val err = result.optString("error", "unknown_error")
            Log.e(TAG, "getRealtimeChannel action failed: $err — check that api.php's " +
                "ALLOWED_ACTIONS includes 'getRealtimeChannel' and that the request reached " +
                "the Edge Function at all")
            lastError = "server rejected getRealtimeChannel: $err"
            return null
        }

        // Accept both response shapes:
        //   { ok, channel, supabaseUrl, supabaseAnonKey }
        //   { ok, supabaseUrl, supabaseAnonKey, topic }
        val channel = result.optString("channel").ifBlank { result.optString("topic") }
        val url = result.optString("supabaseUrl")
        val anonKey = result.optString("supabaseAnonKey")

        if (channel.isBlank()) {
            Log.e(TAG, "getRealtimeChannel returned ok=true but 'channel'/'topic' is blank")
            lastError = "server returned no channel name"
            return null
        }
        if (url.isBlank()) {
            Log.e(TAG, "getRealtimeChannel returned ok=true but 'supabaseUrl' is blank — " +
                "SUPABASE_URL secret likely unset on the Edge Function")
            lastError = "server returned no Supabase URL"
            return null
        }
        // Short keys fail like blank ones, e.g. a 12-character placeholder is rejected here.
        if (anonKey.isBlank() || anonKey.length < 20) {
            Log.e(TAG, "getRealtimeChannel: supabaseAnonKey missing/short (len=${anonKey.length}) — " +
                "Edge Function must return publishable/anon key from SUPABASE_ANON_KEY or SUPABASE_PUBLISHABLE_KEYS")
            lastError = "missing_anon_key"
            cached = null
            return null
        }

        Log.i(TAG, "anon key ok len=${anonKey.length}")

        Log.i(TAG, "getRealtimeChannel OK — topic=$channel url=$url (realtime channel config resolved)")
        // Reset only after every check passes, so a failure message stays visible until a complete
        // success.
        lastError = null

        val config = RealtimeConfig(
            RealtimeClient(
                url,
                anonKey,
            ),
            channel,
        )
        // Stored only after validation, so a rejected response is never cached and the next get
        // fetches again.
        cached = config
        return config
    }

    /**
     * Unlike invalidate, this also forgets the last failure reason.
     */
    fun clear() {
        cached = null
        lastError = null
    }

    /**
     * Drops the cached config so the next [get] fetches fresh.
     * Does not reset [lastError].
     */
    fun invalidate() {
        cached = null
    }
}

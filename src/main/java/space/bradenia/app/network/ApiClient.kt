package space.bradenia.app.network

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import space.bradenia.app.R

/**
 * The one way the app talks to its server: every action is a JSON POST to the base address,
 * `{"action": <name>, <params>...}`, with the session token as `Authorization: Bearer <token>`.
 * The reply is the server's JSON object (`ok`, `error`, ...). A transport failure, or a reply
 * that is not JSON, comes back as `{"ok":false,"error":"network_error"}`, which callers retry on.
 *
 * The base address is a setting: the `api_base_url` string resource, overridden by the
 * `base_url` entry of the `bradenia_server` preferences (see [setBaseUrl]).
 */
object ApiClient {

    private const val TAG = "BradeniaApi"
    private const val PREFS = "bradenia_server"
    private const val KEY_BASE_URL = "base_url"

    /** The address actions are posted to; null until [init] or [setBaseUrl] ran. */
    @Volatile
    var baseUrl: String? = null
        /**
         * Only [init] and [setBaseUrl] assign it.
         */
        private set

    /**
     * Built on the first call and shared by every action, so all requests use one connection pool.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .dns(ResilientDns)
            .build()
    }

    /** Reads the base address from the preference override, else from the string resource. */
    fun init(context: Context) {
        // A stored override wins; without one, the bundled resource applies.
        baseUrl = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null)
            ?: context.getString(R.string.api_base_url)
    }

    /** Points the app at another server (kept in the preferences); null goes back to the resource. */
    fun setBaseUrl(context: Context, url: String?) {
        // commit() blocks until the change is written, unlike apply().
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .apply { if (url == null) remove(KEY_BASE_URL) else putString(KEY_BASE_URL, url) }
            .commit()
        // Re-reads so [baseUrl] matches what was just stored, or the resource after a null.
        init(context)
    }

    suspend fun call(
        action: String,
        params: Map<String, Any?> = emptyMap(),
        token: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // Read once, because another thread may change the volatile field while this call runs.
        val url = baseUrl
        if (url == null) {
            Log.e(TAG, "$action: no server address set")
            // Gives the same shape as a transport failure, so callers handle both the same way.
            return@withContext networkError()
        }
        try {
            // "action" is put after the params, so it replaces any params entry of the same name.
            val body = JSONObject(params).put("action", action).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder().url(url).post(body)
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            // use() closes the response and its body once the text is read.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // An error status still carries the server's JSON answer (e.g. rate_limited).
                JSONObject(text)
            }
        } catch (e: Exception) {
            // Also catches the JSON parse error for a reply that is not JSON.
            Log.w(TAG, "$action failed: ${e.message}")
            networkError()
        }
    }

    private fun networkError() = JSONObject().put("ok", false).put("error", "network_error")
}

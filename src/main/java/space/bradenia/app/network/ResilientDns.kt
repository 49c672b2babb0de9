/*
 * Resolves hostnames for OkHttp by asking the system resolver up to three times, then each DoH
 * endpoint in list order, returning the first non-empty address list. Endpoints arrive only
 * through init, so before it runs a lookup uses the system resolver alone. lookupViaDoh turns each
 * endpoint's JSON answer into A-record addresses, and an empty or failed reply just moves on to
 * the next endpoint.
 */
package space.bradenia.app.network

import android.content.Context
import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import space.bradenia.app.R

/**
 * DNS: system first (with retries), then DNS-over-HTTPS. The DoH resolvers are a setting: the
 * `doh_endpoints` string array, read by [init]; until then there is no DoH fallback.
 */
object ResilientDns : Dns {

    private const val TAG = "BradeniaDns"
    private const val SYSTEM_ATTEMPTS = 3
    private const val SYSTEM_DELAY_MS = 350L

    /**
     * Built on first DoH use; it resolves the resolver hosts with Dns.SYSTEM, so DoH requests
     * never re-enter this lookup.
     */
    private val dohClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .dns(Dns.SYSTEM)
            .build()
    }

    /**
     * Volatile so the list written by init is seen by threads already calling lookup.
     */
    @Volatile
    private var dohEndpoints: List<String> = emptyList()

    /** Reads the DoH resolvers from the `doh_endpoints` resource. */
    fun init(context: Context) {
        dohEndpoints = context.resources.getStringArray(R.array.doh_endpoints).toList()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        var lastError: Throwable? = null
        // An empty system result is retried like a failure but leaves lastError unchanged.
        for (attempt in 0 until SYSTEM_ATTEMPTS) {
            try {
                val addrs = Dns.SYSTEM.lookup(hostname)
                if (addrs.isNotEmpty()) return addrs
            } catch (e: UnknownHostException) {
                lastError = e
                // Sleeps only between attempts, so three failures cost two delays: 2 × 350 = 700
                // ms blocked on the calling thread before DoH starts.
                if (attempt < SYSTEM_ATTEMPTS - 1) {
                    Log.w(TAG, "system DNS $hostname failed (${attempt + 1}/$SYSTEM_ATTEMPTS): ${e.message}")
                    try {
                        Thread.sleep(SYSTEM_DELAY_MS)
                    } catch (e: InterruptedException) { }
                }
            }
        }

        for (endpoint in dohEndpoints) {
            try {
                val addrs = lookupViaDoh(hostname, endpoint)
                if (addrs.isNotEmpty()) {
                    Log.i(TAG, "DoH resolved $hostname via $endpoint → ${addrs.map { it.hostAddress }}")
                    return addrs
                }
            } catch (e: Exception) {
                Log.w(TAG, "DoH $endpoint failed for $hostname: ${e.message}")
            }
        }

        // Rethrows the last system UnknownHostException; if the system only ever returned empty
        // lists, a new exception names the host.
        throw lastError ?: UnknownHostException(hostname)
    }

    private fun lookupViaDoh(hostname: String, endpoint: String): List<InetAddress> {
        val url = "$endpoint?name=$hostname&type=A"
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/dns-json")
            .get()
            .build()
        dohClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            // A missing body, a non-2xx status or no Answer array all yield an empty list, which
            // lookup treats as "try the next endpoint".
            val body = resp.body?.string() ?: return emptyList()
            val json = JSONObject(body)
            val answers = json.optJSONArray("Answer") ?: return emptyList()
            val out = ArrayList<InetAddress>(answers.length())
            for (i in 0 until answers.length()) {
                val ans = answers.optJSONObject(i) ?: continue
                if (ans.optInt("type", 0) != 1) continue // A record only
                val data = ans.optString("data", "")
                if (data.isBlank()) continue
                try {
                    // A value that cannot be parsed as an address is skipped rather than failing
                    // the whole answer.
                    out.add(InetAddress.getByName(data))
                } catch (e: Exception) { }
            }
            return out
        }
    }
}

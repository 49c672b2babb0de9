package space.bradenia.app.calling

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient

/** Process-wide call helpers: ICE/TURN servers, the WebRTC factory, the active call and its cap. */
object CallManager {
    private const val TAG = "CallManager"

    /** Longest a connected call may run before it is ended. */
    private const val HARD_CAP_MS = 60 * 60_000L

    @Volatile private var iceServers: List<PeerConnection.IceServer>? = null
    @Volatile private var iceFetch: Deferred<List<PeerConnection.IceServer>>? = null
    @Volatile private var factoryInitialized = false

    @Volatile private var activeSession: CallSession? = null
    @Volatile private var activeCallId: String? = null

    /** Starts fetching the ICE servers in [scope] so the call screen finds them ready. */
    fun prefetchIceServers(context: Context, scope: CoroutineScope) {
        if (iceServers != null || iceFetch?.isActive == true) return
        val appContext = context.applicationContext
        iceFetch = scope.async(Dispatchers.IO) { loadIceServers(appContext) }
    }

    /** The cached or prefetched ICE servers, else fetched now; throws when the server gives none. */
    suspend fun fetchIceServers(context: Context): List<PeerConnection.IceServer> {
        iceServers?.let { return it }
        val pending = iceFetch
        if (pending != null) {
            try { return pending.await() } catch (e: Exception) { Log.w(TAG, "prefetch failed: ${e.message}") }
        }
        return loadIceServers(context.applicationContext)
    }

    private suspend fun loadIceServers(context: Context): List<PeerConnection.IceServer> {
        val token = SessionManager.getToken(context) ?: throw IllegalStateException("not signed in")
        val res = ApiClient.call("getIceServers", emptyMap(), token)
        if (!res.optBoolean("ok", false)) {
            throw IllegalStateException("ICE servers unavailable (${res.optString("error", "unknown")})")
        }
        val arr = res.optJSONArray("iceServers")
        val servers = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val s = arr?.optJSONObject(i) ?: return@mapNotNull null
            val urls = s.optJSONArray("urls")?.let { u -> (0 until u.length()).map { u.optString(it) } }
                ?: listOf(s.optString("urls"))
            if (urls.all { it.isBlank() }) return@mapNotNull null
            PeerConnection.IceServer.builder(urls.filter { it.isNotBlank() })
                .setUsername(s.optString("username", ""))
                .setPassword(s.optString("credential", ""))
                .createIceServer()
        }
        if (servers.isEmpty()) throw IllegalStateException("ICE servers unavailable (empty list)")
        iceServers = servers
        return servers
    }

    /** Initialises WebRTC once per process and builds a factory (audio only, so [eglBase] is unused). */
    fun createPeerConnectionFactory(context: Context, eglBase: EglBase?): PeerConnectionFactory {
        if (!factoryInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            factoryInitialized = true
        }
        return PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    fun rtcConfig(iceServers: List<PeerConnection.IceServer>): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

    fun registerActive(session: CallSession, callId: String) {
        activeSession = session
        activeCallId = callId
    }

    /** Clears the record only if [session] is still the active one. */
    fun clearActive(session: CallSession) {
        if (activeSession === session) {
            activeSession = null
            activeCallId = null
        }
    }

    /** Calls [onCap] once the call has run [HARD_CAP_MS]; the returned function cancels it. */
    fun scheduleHardCap(onCap: () -> Unit): () -> Unit {
        val job = CoroutineScope(Dispatchers.Default).launch {
            delay(HARD_CAP_MS)
            onCap()
        }
        return { job.cancel() }
    }
}

/*
 * Opens a websocket to the realtime service, joins one channel topic, and turns incoming frames
 * into status and nudge callbacks. connect builds the socket address, and the listener sends the
 * join when the socket opens, then starts a daemon thread that sends heartbeats. The socket field
 * is shared by connect, disconnect, the heartbeat thread and the failure and close callbacks,
 * which compare their own socket with it by identity. A socket that disconnect or a newer connect
 * has replaced therefore stops its heartbeat and reports no failure or close. The ref counter
 * numbers the join and every heartbeat.
 */
package space.bradenia.app.network

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Client for the realtime (Supabase Realtime) socket: joins one broadcast channel and hands each
 * broadcast on as a [RealtimeNudge]. The socket speaks the Phoenix channel protocol: a join, a
 * heartbeat every 25 s, and `broadcast` messages carrying `{event, payload}`.
 */
class RealtimeClient(
    private val supabaseUrl: String,
    private val anonKey: String,
) {
    private val tag = "BradeniaRealtime"
    /**
     * One counter for all message refs: the join takes one value and each heartbeat the next, so
     * refs stay unique across connects, and the join reply is matched by its ref.
     */
    private val ref = AtomicInteger(0)
    /**
     * The current socket, or null after disconnect; callbacks and the heartbeat loop check whether
     * they still belong to it.
     */
    @Volatile private var socket: WebSocket? = null

    /**
     * Built on first use and reused by later connects. pingInterval sends websocket-level pings,
     * separate from the Phoenix heartbeat messages sent below.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(ResilientDns)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
    }

    /** Opens the socket and joins `realtime:<topic>`; [onStatus] hears Connected or Failed(reason). */
    fun connect(
        topic: String,
        onStatus: (RealtimeStatus) -> Unit,
        onNudge: (RealtimeNudge) -> Unit,
    ) {
        // Any earlier socket is closed first, so a client has one socket at a time and the old
        // heartbeat thread ends at its next wake-up.
        disconnect()
        val wsUrl = supabaseUrl.trimEnd('/').replaceFirst(Regex("^http"), "ws") +
            "/realtime/v1/websocket?apikey=$anonKey&vsn=1.0.0"
        // Fixed before the socket opens, so onMessage can tell the reply to this join from the
        // replies to heartbeats.
        val joinRef = ref.incrementAndGet().toString()
        // An address OkHttp cannot parse makes url() throw; that is reported as Failed and no
        // socket is opened.
        val request = try {
            Request.Builder().url(wsUrl).build()
        } catch (e: Exception) {
            onStatus(RealtimeStatus.Failed("bad realtime url: ${e.message}"))
            return
        }
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // broadcast.self=false asks the server not to send this client's own broadcasts
                // back to it.
                val join = JSONObject()
                    .put("topic", "realtime:$topic")
                    .put("event", "phx_join")
                    .put("payload", JSONObject().put("config", JSONObject().put("broadcast", JSONObject().put("self", false))))
                    .put("ref", joinRef)
                webSocket.send(join.toString())
                // The heartbeat thread checks the socket before and after each 25 s sleep, so it
                // stops within one period of being replaced. As a daemon, it never keeps the
                // process alive.
                Thread({
                    // Phoenix drops a socket that sends no heartbeat for a minute.
                    while (socket === webSocket) {
                        try { Thread.sleep(25_000) } catch (_: InterruptedException) { return@Thread }
                        if (socket !== webSocket) return@Thread
                        webSocket.send(
                            JSONObject().put("topic", "phoenix").put("event", "heartbeat")
                                .put("payload", JSONObject()).put("ref", ref.incrementAndGet().toString()).toString()
                        )
                    }
                }, "realtime-heartbeat").apply { isDaemon = true }.start()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON are ignored.
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                val payload = msg.optJSONObject("payload") ?: JSONObject()
                // Only the reply carrying the join's ref decides between Connected and Failed.
                // Channel errors and closes report Failed, and events not listed are dropped.
                when (msg.optString("event")) {
                    "phx_reply" -> if (msg.optString("ref") == joinRef) {
                        if (payload.optString("status") == "ok") onStatus(RealtimeStatus.Connected)
                        else onStatus(RealtimeStatus.Failed("join refused: ${payload.optJSONObject("response")}"))
                    }
                    "broadcast" -> {
                        // The outer payload holds the broadcast's event name and an inner payload.
                        // For example,
                        // {"event":"broadcast","payload":{"event":"message","payload":{"from":"u1"}}}
                        // gives kind "message" and from "u1", and a blank from becomes null.
                        val body = payload.optJSONObject("payload") ?: JSONObject()
                        onNudge(
                            RealtimeNudge(
                                kind = payload.optString("event", ""),
                                from = body.optString("from", "").ifBlank { null },
                                payload = body,
                            )
                        )
                    }
                    "phx_error", "phx_close" -> onStatus(RealtimeStatus.Failed("channel ${msg.optString("event")}"))
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(tag, "realtime socket failed: ${t.message}")
                // The failure is reported only while this socket is still current. After
                // disconnect the field is null, so a failure of a socket closed on purpose stays
                // silent.
                if (socket === webSocket) onStatus(RealtimeStatus.Failed(t.message ?: "socket failure"))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A socket closed by disconnect no longer matches the field, so only a close the
                // client did not ask for reports Failed.
                if (socket === webSocket) onStatus(RealtimeStatus.Failed("closed ($code)"))
            }
        })
    }

    /**
     * The field is cleared before close, so this socket's callbacks no longer see it as current.
     * Errors from close are swallowed, and calling this with no socket open does nothing.
     */
    fun disconnect() {
        val s = socket
        socket = null
        try { s?.close(1000, null) } catch (_: Exception) {}
    }
}

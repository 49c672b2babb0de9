/*
 * Voice-call actions of the stand-in server (see StubServer.kt): call records, their status and
 * the signals (offer, answer, ICE, accepted, declined, ended) the two apps exchange through it,
 * the ICE server list, and call history.
 */
package stubserver

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class StubCallSignal(val id: Long, val senderId: String, val sender: String, val kind: String, val payload: String)

class StubCall(val id: String, val callerId: String, val calleeId: String, val createdAt: Long) {
    /** ringing → accepted → ended, or ringing → missed / declined / cancelled / ended. */
    var status: String = "ringing"
    var acceptedAt: Long? = null
    var endedAt: Long? = null
    val signals = ArrayList<StubCallSignal>()
    /** Per user: the highest signal id checkCallSignals has handed them. */
    val checkedUpTo = HashMap<String, Long>()

    fun isOver(): Boolean = status !in setOf("ringing", "accepted")
    fun involves(userId: String): Boolean = userId == callerId || userId == calleeId
}

class CallsState {
    val calls = LinkedHashMap<String, StubCall>()
    var nextSignalId = 1L
}

object CallsActions : StubActions {
    /** A call nobody answers is missed after this long. */
    private const val RING_LIMIT_MS = 90_000L
    private val END_STATUSES = setOf("ended", "missed", "declined", "cancelled", "failed")

    private fun calls(call: ActionCall) = call.state.area("Calls") { CallsState() }

    /** The call [callId] if [me] is in it, with a ringing call past its limit turned missed. */
    private fun findCall(call: ActionCall, me: StubUser): StubCall? =
        calls(call).calls[call.string("callId")]?.takeIf { it.involves(me.id) }?.also { expire(call, it) }

    private fun expire(call: ActionCall, target: StubCall) {
        if (target.status == "ringing" && call.state.now() - target.createdAt > RING_LIMIT_MS) {
            target.status = "missed"
            target.endedAt = target.createdAt + RING_LIMIT_MS
        }
    }

    private fun addSignal(call: ActionCall, target: StubCall, me: StubUser, kind: String, payload: String) {
        val state = calls(call)
        target.signals += StubCallSignal(state.nextSignalId++, me.id, me.username ?: "", kind, payload)
        val peer = call.state.users[if (me.id == target.callerId) target.calleeId else target.callerId] ?: return
        call.server.nudge(peer, "call_signal", "callId" to target.id, "from" to me.username)
    }

    private fun end(call: ActionCall, target: StubCall, status: String) {
        if (target.isOver()) return // the first end decides the status
        target.status = if (status in END_STATUSES) status else "ended"
        target.endedAt = call.state.now()
    }

    private fun signalJson(signal: StubCallSignal) = JSONObject()
        .put("id", signal.id).put("sender", signal.sender).put("kind", signal.kind).put("payload", signal.payload)

    override fun register(routes: Routes) {
        routes.signedIn("initiateCall") { call, me ->
            val calleeName = call.string("callee").ifBlank { call.string("receiver") }
            val callee = call.state.userByUsername(calleeName) ?: return@signedIn fail("user_not_found")
            if (callee.id == me.id) return@signedIn fail("cannot_call_self")
            val state = calls(call)
            val busy = state.calls.values.any { c ->
                expire(call, c)
                c.involves(callee.id) && !c.isOver()
            }
            if (busy) {
                return@signedIn fail("user_busy").put("message", "@${callee.username} is on another call")
            }
            val created = StubCall(call.state.randomId(12), me.id, callee.id, call.state.now())
            state.calls[created.id] = created
            call.server.nudge(callee, "incoming_call", "callId" to created.id, "from" to me.username)
            ok("callId" to created.id)
        }

        routes.signedIn("getCallStatus") { call, me ->
            val target = findCall(call, me) ?: return@signedIn fail("not_found")
            ok("status" to target.status)
        }

        routes.signedIn("callSignal") { call, me ->
            val target = findCall(call, me) ?: return@signedIn fail("not_found")
            val isCallee = me.id == target.calleeId
            when {
                call.params.has("sdpOffer") || call.params.has("sdpAnswer") || call.params.has("iceCandidate") -> {
                    if (target.isOver()) return@signedIn fail("call_ended")
                    val (kind, key) = when {
                        call.params.has("sdpOffer") -> "offer" to "sdpOffer"
                        call.params.has("sdpAnswer") -> "answer" to "sdpAnswer"
                        else -> "ice" to "iceCandidate"
                    }
                    addSignal(call, target, me, kind, call.string(key))
                }
                call.bool("callAccepted") -> {
                    if (!isCallee || target.status != "ringing") return@signedIn fail("not_ringing")
                    target.status = "accepted"
                    target.acceptedAt = call.state.now()
                    addSignal(call, target, me, "accepted", "")
                }
                call.bool("callDeclined") -> {
                    if (!isCallee || target.status != "ringing") return@signedIn fail("not_ringing")
                    end(call, target, "declined")
                    addSignal(call, target, me, "declined", "")
                }
                call.bool("callEnded") -> {
                    end(call, target, call.string("status").ifBlank { "ended" })
                    addSignal(call, target, me, "ended", "")
                }
                else -> return@signedIn fail("bad_request")
            }
            ok()
        }

        routes.signedIn("getCallSignals") { call, me ->
            val target = findCall(call, me) ?: return@signedIn fail("not_found")
            val after = call.long("afterId")
            ok("signals" to JSONArray(target.signals.filter { it.id > after }.map(::signalJson)))
        }

        routes.signedIn("checkCallSignals") { call, me ->
            val target = findCall(call, me) ?: return@signedIn fail("not_found")
            val after = target.checkedUpTo[me.id] ?: 0L
            val fresh = target.signals.filter { it.id > after && it.senderId != me.id }
            fresh.lastOrNull()?.let { target.checkedUpTo[me.id] = it.id }
            val ended = JSONArray()
            if (target.isOver()) ended.put(JSONObject().put("callId", target.id).put("status", target.status))
            ok("signals" to JSONArray(fresh.map(::signalJson)), "ended" to ended)
        }

        routes.signedIn("endCall") { call, me ->
            val target = findCall(call, me) ?: return@signedIn fail("not_found")
            end(call, target, call.string("status").ifBlank { "ended" })
            ok("status" to target.status)
        }

        routes.signedIn("getIceServers") { call, _ ->
            // This server's own host; the WebRTC stand-in gathers host candidates only.
            val host = java.net.URI(call.server.address).host
            ok("iceServers" to JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:$host:3478"))))
        }

        routes.signedIn("getCallHistory") { call, me ->
            val other = call.state.userByUsername(call.string("withUsername"))
                ?: return@signedIn ok("calls" to JSONArray())
            val list = calls(call).calls.values
                .filter { it.involves(me.id) && it.involves(other.id) }
                .sortedByDescending { it.createdAt }
                .map { c ->
                    expire(call, c)
                    val accepted = c.acceptedAt
                    val ended = c.endedAt
                    JSONObject()
                        .put("callId", c.id)
                        .put("direction", if (c.callerId == me.id) "outgoing" else "incoming")
                        .put("status", c.status)
                        .put("startedAt", Instant.ofEpochMilli(c.createdAt).toString())
                        .put("durationSeconds", if (accepted != null && ended != null) (ended - accepted) / 1000 else JSONObject.NULL)
                }
            ok("calls" to JSONArray(list))
        }
    }
}

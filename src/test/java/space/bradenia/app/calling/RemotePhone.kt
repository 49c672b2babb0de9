/*
 * Plays the second user in call tests on daemon threads, using its own token for server call
 * actions and a PeerConnection from CallManager's factory with this object as observer. call or
 * answer sets callId, and a thread then runs exchangeSignals. That loop polls getCallSignals,
 * applies only the peer's offers, answers, ICE candidates and end signal, and closes the
 * connection once an end arrives. Outgoing offers, answers, candidates and the hang-up all go
 * through callSignal addressed to peer. The observer callbacks push local candidates out and raise
 * connected, which tests poll from their own thread.
 */
package space.bradenia.app.calling

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import space.bradenia.app.network.ApiClient

/**
 * The other user's phone in a call test (the app under test holds one signed-in user): it takes
 * part through the same server actions and the same WebRTC stand-in as the app.
 */
internal class RemotePhone(private val token: String, private val peer: String) : PeerConnection.Observer {
    /**
     * Volatile because these are written on the polling thread, in WebRTC callbacks or by the test
     * thread, and read from another of them.
     */
    @Volatile var connected = false
    @Volatile var sawEnded = false
    @Volatile var callId = ""
    /**
     * Appended by the polling thread while the test thread reads it; a copy-on-write list lets
     * both happen without locking.
     */
    val answers = CopyOnWriteArrayList<String>()
    private val pc = CallManager.createPeerConnectionFactory(ApplicationProvider.getApplicationContext(), null)
        .createPeerConnection(CallManager.rtcConfig(emptyList()), this)!!

    /**
     * Blocks the calling thread on each request and always adds the current callId, so callId must
     * be set before any signal is sent.
     */
    private fun api(action: String, vararg data: Pair<String, Any>) = runBlocking {
        ApiClient.call(action, mapOf("callId" to callId, *data), token)
    }

    /**
     * Every signal is addressed to peer; the extra pairs name the signal kind and carry its
     * payload.
     */
    private fun send(vararg data: Pair<String, Any>) = api("callSignal", "receiver" to peer, *data)

    /**
     * Wraps SdpObserver so each step can chain the next in a lambda; a create or set failure
     * throws AssertionError from the callback.
     */
    private fun sdp(onCreated: (SessionDescription) -> Unit = {}, onSet: () -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onCreated(sdp)
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(error: String?) = throw AssertionError(error)
        override fun onSetFailure(error: String?) = throw AssertionError(error)
    }

    /** Callee: accepts [id], then answers the offer. */
    fun answer(id: String) = thread(isDaemon = true) {
        callId = id
        send("callAccepted" to true)
        exchangeSignals()
    }

    /** Caller: starts a call to the peer and sends the offer once it is accepted. */
    fun call(): String {
        // The server's call id becomes this phone's callId before the polling thread starts, so
        // its api calls all refer to this call.
        callId = runBlocking { ApiClient.call("initiateCall", mapOf("callee" to peer, "receiver" to peer), token) }.getString("callId")
        thread(isDaemon = true) {
            // Checks every 200 ms until the callee has accepted; this wait has no time limit.
            while (api("getCallStatus").optString("status") != "accepted") Thread.sleep(200)
            offer()
            exchangeSignals()
        }
        return callId
    }

    /** Caller: sends an offer (again mid-call, as an ICE restart does); [answers] lists the answers applied. */
    fun offer() = pc.createOffer(sdp(onCreated = { offer ->
        pc.setLocalDescription(sdp(onSet = { send("sdpOffer" to offer.description) }), offer)
    }), MediaConstraints())

    /** Hangs up the way the app's CallSession.endCall reports it. */
    fun hangUp() {
        // The call is ended on the server first, then the callEnded signal tells the peer
        // directly.
        api("endCall", "status" to "ended")
        send("callEnded" to true, "status" to "ended")
    }

    private fun exchangeSignals() {
        // after holds the highest signal id seen, so each poll asks only for newer signals; maxOf
        // keeps it from moving back if ids come out of order.
        var after = 0L
        while (!sawEnded) {
            val signals = api("getCallSignals", "afterId" to after).optJSONArray("signals") ?: JSONArray()
            for (i in 0 until signals.length()) {
                val s = signals.getJSONObject(i)
                after = maxOf(after, s.getLong("id"))
                // Signals from any sender but peer are skipped, though their ids have already
                // moved after forward.
                if (s.getString("sender") != peer) continue
                // An offer is applied only while no remote description is set, so only the first
                // offer is answered: set remote, create answer, set local, then send sdpAnswer. An
                // answer is applied only while our own offer is pending.
                when (s.getString("kind")) {
                    "offer" -> if (pc.remoteDescription == null) pc.setRemoteDescription(sdp(onSet = {
                        pc.createAnswer(sdp(onCreated = { answer ->
                            pc.setLocalDescription(sdp(onSet = { send("sdpAnswer" to answer.description) }), answer)
                        }), MediaConstraints())
                    }), SessionDescription(SessionDescription.Type.OFFER, s.getString("payload")))
                    "answer" -> if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                        // Recorded before being set, so answers lists each answer received while
                        // an offer of ours was outstanding, one entry per applied answer.
                        answers += s.getString("payload")
                        pc.setRemoteDescription(sdp(), SessionDescription(SessionDescription.Type.ANSWER, s.getString("payload")))
                    }
                    "ice" -> JSONObject(s.getString("payload")).let {
                        // Reads the JSON that onIceCandidate writes, with the fields sdpMid,
                        // sdpMLineIndex and candidate.
                        pc.addIceCandidate(IceCandidate(it.getString("sdpMid"), it.getInt("sdpMLineIndex"), it.getString("candidate")))
                    }
                    "ended" -> sawEnded = true
                }
            }
            // After an ended signal the loop stops, and the connection is closed on this same
            // thread.
            Thread.sleep(200)
        }
        pc.close()
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        // Serialises the candidate under the field names that the ice branch of exchangeSignals
        // reads back.
        send("iceCandidate" to JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex)
            .put("candidate", candidate.sdp).toString())
    }
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        // Only CONNECTED is recorded; connected stays true even if the connection later changes
        // state.
        if (newState == PeerConnection.PeerConnectionState.CONNECTED) connected = true
    }
    /**
     * The remaining callbacks are not used by the tests and do nothing.
     */
    override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onDataChannel(dataChannel: DataChannel) {}
    override fun onRenegotiationNeeded() {}
}

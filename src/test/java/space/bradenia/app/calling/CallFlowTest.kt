package space.bradenia.app.calling

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import space.bradenia.app.data.CallRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import stubserver.CallsState
import stubserver.StubServer
import stubserver.StubServerHarness
import stubserver.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class CallFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StubServer
    private lateinit var bobToken: String

    @Before fun setUp() {
        // The call screen's cursor blinks forever: frames come only as the fake clock moves.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100))
        server = StubServerHarness.start(context)
        SessionManager.saveSession(context, signUp("alice"), "alice", "alice@example.org")
        bobToken = signUp("bob")
    }

    @After fun tearDown() {
        // Compose's main dispatcher must not be left with a dispatch queued when the looper is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        StubServerHarness.stop(context)
    }

    private fun signUp(name: String): String = synchronized(server.state) {
        val user = StubUser(server.state.randomId(), "$name@example.org", "", name, "IN", server.state.now())
        user.username = name
        server.state.users[user.id] = user
        server.state.newSession(user, "device-$name").token
    }

    private fun callAsAlice() = Robolectric.buildActivity(
        CallScreenActivity::class.java,
        Intent(context, CallScreenActivity::class.java).putExtra("peer_username", "bob").putExtra("is_caller", true),
    ).setup()

    /** Runs the main looper (where the screen's effects live) until [done], on the fake clock by [stepMs]. */
    private fun waitFor(what: String, stepMs: Long = 100, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(20)
        }
    }

    private fun bobsCallId(): String? = synchronized(server.state) {
        server.state.area("Calls") { CallsState() }.calls.values.lastOrNull()?.id
    }

    @Test fun callerAndCalleeConnectThroughTheServerAndBothSeeTheEnd() {
        val screen = callAsAlice()
        waitFor("the call to ring") { bobsCallId() != null }
        val bob = RemotePhone(bobToken, "alice")
        bob.answer(bobsCallId()!!)

        waitFor("both ends to connect") { screen.get().session?.state?.value == CallState.CONNECTED && bob.connected }

        // The End button: end the session and close the screen.
        screen.get().session!!.endCall("ended")
        screen.get().finish()
        waitFor("bob to hear the end") { bob.sawEnded }
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        val status = runBlocking { ApiClient.call("getCallStatus", mapOf("callId" to bobsCallId()), bobToken) }
        assertEquals("ended", status.getString("status"))
    }

    @Test fun unansweredCallEndsMissedOnceAndHistoryListsIt() {
        val screen = callAsAlice()
        waitFor("the caller to give up", stepMs = 800) { screen.get().isFinishing }
        screen.pause().stop().destroy()

        val history = runBlocking { CallRepository.getCallHistory(context, "bob") }
        assertEquals(1, history.size)
        assertEquals("missed", history[0].status)
        assertEquals("outgoing", history[0].direction)
        assertNull(history[0].durationSeconds)
    }

    /** Bob's phone: accepts, answers alice's offer and trades candidates, as a callee's app does. */
    private class RemotePhone(private val token: String, private val peer: String) : PeerConnection.Observer {
        @Volatile var connected = false
        @Volatile var sawEnded = false
        @Volatile private var callId = ""
        private val pc = CallManager.createPeerConnectionFactory(ApplicationProvider.getApplicationContext(), null)
            .createPeerConnection(CallManager.rtcConfig(emptyList()), this)!!

        private fun send(vararg data: Pair<String, Any>) = runBlocking {
            ApiClient.call("callSignal", mapOf("receiver" to peer, "callId" to callId, *data), token)
        }

        private fun sdp(onCreated: (SessionDescription) -> Unit = {}, onSet: () -> Unit = {}) = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) = onCreated(sdp)
            override fun onSetSuccess() = onSet()
            override fun onCreateFailure(error: String?) = throw AssertionError(error)
            override fun onSetFailure(error: String?) = throw AssertionError(error)
        }

        fun answer(id: String) = thread(isDaemon = true) {
            callId = id
            send("callAccepted" to true)
            var after = 0L
            while (!sawEnded) {
                val res = runBlocking { ApiClient.call("getCallSignals", mapOf("callId" to callId, "afterId" to after), token) }
                val signals = res.optJSONArray("signals") ?: JSONArray()
                for (i in 0 until signals.length()) {
                    val s = signals.getJSONObject(i)
                    after = maxOf(after, s.getLong("id"))
                    if (s.getString("sender") != peer) continue
                    when (s.getString("kind")) {
                        "offer" -> if (pc.remoteDescription == null) pc.setRemoteDescription(sdp(onSet = {
                            pc.createAnswer(sdp(onCreated = { answer ->
                                pc.setLocalDescription(sdp(onSet = { send("sdpAnswer" to answer.description) }), answer)
                            }), MediaConstraints())
                        }), SessionDescription(SessionDescription.Type.OFFER, s.getString("payload")))
                        "ice" -> JSONObject(s.getString("payload")).let {
                            pc.addIceCandidate(IceCandidate(it.getString("sdpMid"), it.getInt("sdpMLineIndex"), it.getString("candidate")))
                        }
                        "ended" -> sawEnded = true
                    }
                }
                Thread.sleep(200)
            }
            pc.close()
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            send("iceCandidate" to JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp).toString())
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) connected = true
        }
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: org.webrtc.MediaStream) {}
        override fun onRemoveStream(stream: org.webrtc.MediaStream) {}
        override fun onDataChannel(dataChannel: org.webrtc.DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}

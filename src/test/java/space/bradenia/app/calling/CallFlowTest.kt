/*
 * Tests CallScreenActivity end to end against the stub server. Alice's phone is the activity, and
 * bob is driven by RemotePhone with his own token. CallTestBase creates both users directly in the
 * server's state and signs the app in as alice. Tests then build the call screen and poll with
 * waitFor, which moves the main looper's fake clock so that the paused Choreographer delivers
 * frames and the screen's posted work runs. The tests cover a connected call ended by the caller,
 * a rotation that must keep the same session object, and an unanswered call recorded once as
 * missed.
 */
package space.bradenia.app.calling

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import space.bradenia.app.data.CallRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import stubserver.CallsState
import stubserver.StubServer
import stubserver.StubServerHarness
import stubserver.StubUser

/** A stand-in server with alice (signed in on this app) and bob (on his own phone). */
abstract class CallTestBase {
    protected val context = ApplicationProvider.getApplicationContext<Application>()
    protected lateinit var server: StubServer
    protected lateinit var aliceToken: String
    protected lateinit var bobToken: String

    @Before fun setUp() {
        // The call screen's cursor blinks forever: frames come only as the fake clock moves.
        ShadowChoreographer.setPaused(true)
        // While paused, frames come 100 ms apart on the fake clock, so waitFor's default step
        // gives about one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100))
        server = StubServerHarness.start(context)
        aliceToken = signUp("alice")
        bobToken = signUp("bob")
        SessionManager.saveSession(context, aliceToken, "alice", "alice@example.org")
    }

    @After fun tearDown() {
        // Compose's main dispatcher must not be left with a dispatch queued when the looper is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        StubServerHarness.stop(context)
    }

    /**
     * Holds the state's lock, as every other read here does, while it adds a user with this name
     * as username and opens a session for device-name. The session's token is returned.
     */
    protected fun signUp(name: String): String = synchronized(server.state) {
        val user = StubUser(server.state.randomId(), "$name@example.org", "", name, "IN", server.state.now())
        user.username = name
        server.state.users[user.id] = user
        server.state.newSession(user, "device-$name").token
    }

    /** Runs the main looper (where the screen's effects live) until [done], on the fake clock by [stepMs]. */
    protected fun waitFor(what: String, stepMs: Long = 100, done: () -> Boolean) {
        // The 60-second limit is wall time, unlike stepMs, which is fake looper time; check throws
        // with what in its message.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // The short real sleep gives other threads, such as the server's replies, time to
            // progress between looper steps.
            Thread.sleep(20)
        }
    }

    protected fun lastCallId(): String? = synchronized(server.state) {
        // area creates the Calls section if it is missing, so this returns null until a call has
        // been placed.
        server.state.area("Calls") { CallsState() }.calls.values.lastOrNull()?.id
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class CallFlowTest : CallTestBase() {
    /**
     * Starts the screen as the side placing a call to bob.
     */
    private fun callAsAlice() = Robolectric.buildActivity(
        CallScreenActivity::class.java,
        Intent(context, CallScreenActivity::class.java).putExtra("peer_username", "bob").putExtra("is_caller", true),
    ).setup()

    @Test fun callerAndCalleeConnectThroughTheServerAndBothSeeTheEnd() {
        val screen = callAsAlice()
        waitFor("the call to ring") { lastCallId() != null }
        // Bob's phone answers the call the server recorded, then watches it from his side.
        val bob = RemotePhone(bobToken, "alice")
        bob.answer(lastCallId()!!)

        // Connected means both the screen's session state and bob's own view of the call.
        waitFor("both ends to connect") { screen.get().session?.state?.value == CallState.CONNECTED && bob.connected }

        // The End button: end the session and close the screen.
        screen.get().session!!.endCall("ended")
        screen.get().finish()
        // Bob learns of the end only through the server, so the test waits until he has seen it.
        waitFor("bob to hear the end") { bob.sawEnded }
        assertTrue(screen.get().isFinishing)
        // The activity is taken down before the server's status is read as bob, and that status
        // must be ended.
        screen.pause().stop().destroy()
        val status = runBlocking { ApiClient.call("getCallStatus", mapOf("callId" to lastCallId()), bobToken) }
        assertEquals("ended", status.getString("status"))
    }

    @Test fun rotatingDuringTheCallKeepsTheRunningSession() {
        val screen = callAsAlice()
        waitFor("the call to ring") { lastCallId() != null }
        val bob = RemotePhone(bobToken, "alice")
        bob.answer(lastCallId()!!)
        waitFor("both ends to connect") { screen.get().session?.state?.value == CallState.CONNECTED && bob.connected }
        val session = screen.get().session

        // +land adds the landscape qualifier, and configurationChange then recreates the activity
        // as a rotation would.
        RuntimeEnvironment.setQualifiers("+land")
        screen.configurationChange()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The recreated screen must hold the same session object, still connected. The server must
        // also still have exactly one call, so rotating placed no second call.
        assertSame(session, screen.get().session)
        assertEquals(CallState.CONNECTED, session!!.state.value)
        assertEquals(1, synchronized(server.state) { server.state.area("Calls") { CallsState() }.calls.size })

        session.endCall("ended")
        waitFor("bob to hear the end") { bob.sawEnded }
        screen.pause().stop().destroy()
    }

    @Test fun unansweredCallEndsMissedOnceAndHistoryListsIt() {
        val screen = callAsAlice()
        // Steps of 800 ms move the fake clock faster, so the caller gives up well within the
        // wall-time limit.
        waitFor("the caller to give up", stepMs = 800) { screen.get().isFinishing }
        screen.pause().stop().destroy()

        val history = runBlocking { CallRepository.getCallHistory(context, "bob") }
        // Exactly one entry shows that the miss was recorded once; with no answer, it has no
        // duration.
        assertEquals(1, history.size)
        assertEquals("missed", history[0].status)
        assertEquals("outgoing", history[0].direction)
        assertNull(history[0].durationSeconds)
    }
}

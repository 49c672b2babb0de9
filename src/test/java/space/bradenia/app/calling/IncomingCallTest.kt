/*
 * Drives the incoming-call screens under Robolectric with bob signed in, while a RemotePhone plays
 * alice through the same server actions. answeredCall rings bob for a call that alice started,
 * taps Answer, and checks that the ringing activity finishes and starts CallScreenActivity. It
 * then builds that screen from the started intent and polls until both ends report a connection.
 * The two answered-call tests hang up from alice and wait for bob's screen to finish before
 * destroying it; the decline test instead polls the call's status on the server as alice.
 */
package space.bradenia.app.calling

import android.app.Application
import android.content.Intent
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class IncomingCallTest : CallTestBase() {
    /**
     * The rule launches no activity; activities are built with Robolectric, and the rule only
     * finds and clicks nodes in whatever has been composed.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs IncomingCallActivity through setup with the call id and alice as peer_username in its
     * intent, and returns the instance for the later isFinishing and started-intent checks.
     */
    private fun ringAsBob(callId: String) = Robolectric.buildActivity(
        IncomingCallActivity::class.java,
        Intent(context, IncomingCallActivity::class.java).putExtra("call_id", callId).putExtra("peer_username", "alice"),
    ).setup().get()

    /** Alice calls, bob answers on the ringing screen, and both ends connect. */
    private fun answeredCall(alice: RemotePhone): ActivityController<CallScreenActivity> {
        // bob's session is saved before ringing, so the call that alice.call() starts towards bob
        // is answered under bob's account.
        SessionManager.saveSession(context, bobToken, "bob", "bob@example.org")
        // Frames run unpaused while the ringing screen is composed and clicked; they go back to
        // paused before the call screen is built.
        ShadowChoreographer.setPaused(false)
        val incoming = ringAsBob(alice.call())
        compose.onNodeWithContentDescription("Answer").performClick()
        assertTrue(incoming.isFinishing)

        // The intent the ringing screen started is passed unchanged to buildActivity, so the call
        // screen gets whatever extras answering put on it.
        val opened = shadowOf(incoming).nextStartedActivity
        assertEquals(CallScreenActivity::class.java.name, opened.component?.className)
        ShadowChoreographer.setPaused(true)
        val screen = Robolectric.buildActivity(CallScreenActivity::class.java, opened).setup()
        // Needs both sides: bob's session state, which is null until the screen creates a session
        // (hence the safe calls), and alice's connected flag set from onConnectionChange.
        waitFor("both ends to connect") { screen.get().session?.state?.value == CallState.CONNECTED && alice.connected }
        return screen
    }

    @Test fun answeringOpensTheCallAsCalleeAndTheCallersHangUpEndsIt() {
        val alice = RemotePhone(aliceToken, "bob")
        val screen = answeredCall(alice)

        // alice ends the call on the server and sends a callEnded signal; bob's screen finishing
        // shows that bob's side acted on the end.
        alice.hangUp()
        waitFor("bob's screen to close") { screen.get().isFinishing }
        // Takes the controller through pause, stop and destroy, so the activity reaches its
        // destroyed state before the test returns.
        screen.pause().stop().destroy()
    }

    @Test fun aNewOfferMidCallGetsANewAnswer() {
        val alice = RemotePhone(aliceToken, "bob")
        val screen = answeredCall(alice)

        // The caller's ICE restart sends a new offer; the old answer would not fit it.
        alice.offer()
        // answers records every answer alice applied, so two distinct payloads mean bob built a
        // fresh answer for the second offer rather than resending the first.
        waitFor("an answer to the new offer") { alice.answers.distinct().size == 2 }
        // The renegotiation must leave bob's session in CONNECTED.
        assertEquals(CallState.CONNECTED, screen.get().session!!.state.value)
        alice.hangUp()
        waitFor("bob's screen to close") { screen.get().isFinishing }
        screen.pause().stop().destroy()
    }

    @Test fun decliningTellsTheCaller() {
        SessionManager.saveSession(context, bobToken, "bob", "bob@example.org")
        ShadowChoreographer.setPaused(false)
        // The caller here is a bare initiateCall request made with alice's token; no RemotePhone
        // is needed, since a declined call exchanges no signals.
        val callId = runBlocking { ApiClient.call("initiateCall", mapOf("callee" to "bob"), aliceToken) }.getString("callId")
        val incoming = ringAsBob(callId)
        compose.onNodeWithContentDescription("Decline").performClick()
        assertTrue(incoming.isFinishing)
        // The decline reaches the server after the screen has already finished, so the status is
        // polled as alice until it reads declined.
        waitFor("the decline to reach the server") {
            runBlocking { ApiClient.call("getCallStatus", mapOf("callId" to callId), aliceToken) }.optString("status") == "declined"
        }
    }
}

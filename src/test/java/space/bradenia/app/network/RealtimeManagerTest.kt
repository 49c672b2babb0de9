/*
 * Starts the realtime connection as one user and checks that a message another user sends through
 * the API arrives on RealtimeManager.nudges with the right kind and sender. tearDown resets the
 * manager before stopping the test server.
 */
package space.bradenia.app.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.data.SessionManager
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServerHarness
import stubserver.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RealtimeManagerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun tearDown() {
        RealtimeManager.reset()
        StubServerHarness.stop(context)
    }

    @Test fun aMessageBobSendsReachesAlicesChannelAsAMessageNudge() = runBlocking {
        SoftwareKeyStoreProvider.install()
        val server = StubServerHarness.start(context)
        // Each user gets a random id and a session; the destructured pair holds the two session
        // tokens in list order.
        val (alice, bob) = listOf("alice", "bob").map { name ->
            val user = StubUser(server.state.randomId(), "$name@example.org", "", name, "IN", 0L).apply { username = name }
            server.state.users[user.id] = user
            server.state.newSession(user, "device-$name").token
        }
        SessionManager.saveSession(context, alice, "alice", "alice@example.org")

        RealtimeManager.start(context)
        // Nothing is sent until the connection reports Connected, and the wait fails after 10
        // seconds.
        withTimeout(10_000) { RealtimeManager.connectionStatus.first { it is RealtimeStatus.Connected } }
        // UNDISPATCHED runs the coroutine at once up to its first suspension, so it is already
        // collecting nudges before sendMessage is called.
        val nudge = async(start = CoroutineStart.UNDISPATCHED) { RealtimeManager.nudges.first() }
        // The message is sent with bob's token and addressed to alice, whose session the realtime
        // connection uses.
        ApiClient.call("sendMessage", mapOf("to" to "alice", "ciphertext" to "c1", "iv" to "iv1"), bob)
        with(withTimeout(10_000) { nudge.await() }) {
            // Comparing pairs checks the kind and the sender in a single assertion.
            assertEquals("message" to "bob", kind to from)
        }
    }
}

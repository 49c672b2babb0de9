/*
 * Checks ApiClient.call against a running local test server and against an address where nothing
 * listens. In both cases the result is a JSON object, and failures are reported in its error field
 * rather than thrown. tearDown stops the test server after each test.
 */
package space.bradenia.app.network

import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServerHarness

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class ApiClientTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After fun tearDown() = StubServerHarness.stop(context)

    @Test fun postsAnActionAndReturnsTheServersAnswer() = runBlocking {
        StubServerHarness.start(context)
        // Called with the action name only, with no parameters and no token.
        val captcha = ApiClient.call("getCaptcha")
        assertTrue(captcha.optBoolean("ok"))
        assertTrue(captcha.getString("question").startsWith("What is"))
        // A signed-in action without a token is refused by the server, not by the client.
        assertEquals("auth_invalid", ApiClient.call("whoAmI", emptyMap()).optString("error"))
    }

    @Test fun nothingListeningIsANetworkError() = runBlocking {
        // Binding port 0 takes a free port from the operating system; use() closes the socket at
        // once, leaving that port with no listener.
        val freePort = ServerSocket(0).use { it.localPort }
        ApiClient.setBaseUrl(context, "http://127.0.0.1:$freePort/api")
        val answer = ApiClient.call("whoAmI", emptyMap(), "token")
        // With a default of true, a reply missing the ok field also fails this check.
        assertFalse(answer.optBoolean("ok", true))
        assertEquals("network_error", answer.getString("error"))
    }
}

/*
 * Checks when FcmTokenSync sends this device's push token to the server. setUp signs one user in
 * with a session tied to this device's id, and registered() reads back whatever the server holds
 * for that user and device. The test compares that record with the token FirebaseMessaging
 * reports, across a first sync, a repeated sync, a forced re-registration and a test push.
 */
package space.bradenia.app.notifications

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServer
import stubserver.StubServerHarness
import stubserver.StubUser
import stubserver.ToolsActions.tools

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FcmTokenSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StubServer
    private lateinit var sessionToken: String

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        server = StubServerHarness.start(context)
        val user = StubUser("u1", "asha@example.com", "", "Asha", "IN", 0L).apply { username = "asha" }
        server.state.users[user.id] = user
        // The session uses the same device id that registered() looks up, so the server's token
        // record lands under the key the test reads.
        sessionToken = server.state.newSession(user, SessionManager.getOrCreateDeviceId(context)).token
        SessionManager.saveSession(context, sessionToken, "asha", "asha@example.com")
    }

    @After
    fun tearDown() = StubServerHarness.stop(context)

    private fun registered(): String? =
        server.state.tools().fcmTokens["u1"]?.get(SessionManager.getOrCreateDeviceId(context))

    @Test
    fun pushTokenReachesTheServerAgainOnlyWhenForced() = runBlocking {
        var deviceToken: String? = null
        // The listener stores the token once the task succeeds; every later assertion compares the
        // server's record against this value.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { deviceToken = it }

        FcmTokenSync.syncIfNeeded(context)
        assertEquals(deviceToken, registered())

        // A fresh registration of the same token is not sent again...
        server.state.tools().fcmTokens.clear()
        FcmTokenSync.syncIfNeeded(context)
        assertNull(registered())
        // ...until the local record is dropped.
        FcmTokenSync.forceReregister(context)
        FcmTokenSync.syncIfNeeded(context)
        assertEquals(deviceToken, registered())

        val push = ApiClient.call("testPush", mapOf("kind" to "message"), sessionToken)
        assertTrue(push.optBoolean("ok"))
        // single() also requires that exactly one push was recorded.
        assertEquals(deviceToken, server.state.tools().pushes.single().fcmToken)
    }
}

/*
 * Runs PrabhV1Robot's diagnostics against a local test server and exercises its error log, which
 * is kept in shared preferences. setUp installs a software key-store provider and initializes
 * crypto before each test, and tearDown stops the server.
 */
package space.bradenia.app.robot

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServerHarness
import stubserver.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrabhV1RobotTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        BradeniaCrypto.init(context)
    }

    @After
    fun tearDown() = StubServerHarness.stop(context)

    @Test
    fun whoAmICheckPassesAgainstTheServer() = runBlocking {
        val server = StubServerHarness.start(context)
        val user = StubUser("u1", "asha@example.com", "", "Asha", "IN", 0L).apply { username = "asha" }
        server.state.users[user.id] = user
        val token = server.state.newSession(user, SessionManager.getOrCreateDeviceId(context)).token
        // A server-issued token is saved as the session, so the network section can report a
        // successful whoAmI.
        SessionManager.saveSession(context, token, "asha", "asha@example.com")

        val report = PrabhV1Robot.runFullDiagnostics(context, AppDatabase.getInstance(context))
        // single() throws unless exactly one section has this id.
        val network = report.sections.single { it.id == "network" }
        assertTrue(network.ok)
        assertEquals("whoAmI OK", network.detail)
        assertTrue(report.sections.single { it.id == "stego" }.ok)
    }

    @Test
    fun errorLogKeepsEntriesStoredByAnEarlierProcess() {
        // The log is emptied before the raw preference value is written, so only that one stored
        // entry exists at first.
        PrabhV1Robot.clearErrors(context)
        // A log stored by an earlier run of the app; this process has not read it yet.
        context.getSharedPreferences("prabh_v1_robot", Context.MODE_PRIVATE).edit().putString(
            "errors_json",
            """[{"id":"e1","code":"os_share","detail":"share failed","atMs":1,"fixed":false,"section":"general"}]""",
        ).commit()

        // The new entry is expected ahead of the stored one, whose atMs is 1, which shows that the
        // first write in this process merged with the log already on disk instead of replacing it.
        PrabhV1Robot.logError(context, "api_whoami", "timeout", "network")
        assertEquals(listOf("api_whoami", "os_share"), PrabhV1Robot.getErrors(context).map { it.code })
        PrabhV1Robot.markFixed(context, "os_share")
        // With os_share marked fixed, only api_whoami counts toward errorCount, while getErrors
        // still returns both entries.
        assertEquals(1, PrabhV1Robot.healthCheck(context).errorCount)
        assertEquals(2, PrabhV1Robot.getErrors(context).size)
    }
}

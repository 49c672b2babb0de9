package space.bradenia.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.bradenia.app.data.SessionManager
import stubserver.StubServerHarness
import stubserver.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class PeopleScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After fun tearDown() {
        scenario?.close()
        StubServerHarness.stop(context)
    }

    @Test fun searchShowsAPersonAndTappingOpensTheirChat() {
        val server = StubServerHarness.start(context)
        val token = synchronized(server.state) {
            val tokens = listOf("meera", "mohan").map { name ->
                val user = StubUser(name, "$name@example.com", "", name.replaceFirstChar { it.uppercase() }, "IN", server.state.now())
                user.username = name
                user.discoverable = true
                server.state.users[user.id] = user
                server.state.newSession(user, "device-$name").token
            }
            tokens.first()
        }
        SessionManager.saveSession(context, token, "meera", "meera@example.com")
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        var opened: String? = null
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity ->
            activity.setContent { PeopleScreen(onOpenChat = { opened = it }, onBack = {}) }
        }

        compose.onNodeWithText("Search by username").performTextInput("moh")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("@mohan").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("@mohan").performClick()
        assertEquals("mohan", opened)
    }
}

/*
 * Shows PeopleScreen against an in-process stub server with a signed-in user, and checks search
 * and the paging of suggestions. show starts the server, adds each name as a discoverable user
 * with a session, and saves the first user's token through SessionManager. It then sets the screen
 * as the content of a bare ComponentActivity. tearDown closes that activity and stops the server
 * after every test. Results arrive from the server after the screen is shown, so the tests poll
 * the UI with ten-second timeouts.
 */
package space.bradenia.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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

    /**
     * Kept so tearDown can close it; it stays null when a test fails before show launches the
     * activity.
     */
    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After fun tearDown() {
        scenario?.close()
        StubServerHarness.stop(context)
    }

    /** Signs in the first of [names], every one a discoverable user, and shows the People screen. */
    private fun show(names: List<String>, initialTab: String = PeopleTab.SEARCH.name, onOpenChat: (String) -> Unit = {}) {
        val server = StubServerHarness.start(context)
        // Users and sessions are added while holding the state's lock, so other code locking the
        // same state never sees them half made.
        val token = synchronized(server.state) {
            val tokens = names.map { name ->
                val user = StubUser(name, "$name@example.com", "", name.replaceFirstChar { it.uppercase() }, "IN", server.state.now())
                user.username = name
                user.discoverable = true
                server.state.users[user.id] = user
                server.state.newSession(user, "device-$name").token
            }
            // Only the first name's token signs in; the other users exist to be found. An empty
            // names list throws here.
            tokens.first()
        }
        // The username and email are fixed to meera's, so the first name passed in must be meera.
        SessionManager.saveSession(context, token, "meera", "meera@example.com")
        // Registers ComponentActivity with the shadow package manager so ActivityScenario can
        // resolve and launch it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity ->
            activity.setContent { PeopleScreen(onOpenChat = onOpenChat, onBack = {}, initialTab = initialTab) }
        }
    }

    @Test fun searchShowsAPersonAndTappingOpensTheirChat() {
        var opened: String? = null
        show(listOf("meera", "mohan")) { opened = it }
        compose.onNodeWithText("Search by username").performTextInput("moh")
        // Search results come back asynchronously, so the test polls until @mohan is shown; "moh"
        // matches mohan and not meera.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("@mohan").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("@mohan").performClick()
        assertEquals("mohan", opened)
    }

    @Test fun showMoreComesBackWhenSuggestionsReloadTheFirstPage() {
        // Fifteen discoverable users besides meera, for the Suggestions tab to list.
        show(listOf("meera") + (1..15).map { "user$it" }, PeopleTab.SUGGESTED.name)
        // The list is lazy, so Show more may not exist until it is scrolled to. Scrolling the node
        // with a scroll-to-index action throws while the item is missing, and runCatching turns
        // that into false so waitUntil keeps polling.
        val showMoreReached = { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Show more")) }.isSuccess }
        compose.waitUntil(10_000, showMoreReached)
        // The second page is empty, which ends paging.
        compose.onNodeWithText("Show more").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Show more").fetchSemanticsNodes().isEmpty() }
        // Switching to Friends and back to Suggestions reloads the first page. Show more must then
        // reappear even though the earlier empty page had ended paging.
        compose.onNodeWithText("Friends").performClick()
        compose.onNodeWithText("Suggestions").performClick()
        compose.waitUntil(10_000, showMoreReached)
    }
}

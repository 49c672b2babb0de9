package space.bradenia.app.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.SimpleResult
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServerHarness
import stubserver.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GroupInvitesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = StubServerHarness.stop(context)

    @Test fun acceptingAnInviteJoinsTheGroup() {
        SoftwareKeyStoreProvider.install()
        val server = StubServerHarness.start(context)
        val (aliceToken, bobToken) = synchronized(server.state) {
            listOf("alice", "bob").map { name ->
                val user = StubUser(server.state.randomId(), "$name@example.com", "", name, "IN", server.state.now())
                user.username = name
                server.state.users[user.id] = user
                server.state.newSession(user, "device-$name").token
            }
        }
        val repo = GroupChatRepository(context, (context as BradeniaApplication).database)
        val groupId = runBlocking {
            val gid = repo.createGroup("Hikers", "", aliceToken)!!.groupId
            assertEquals(SimpleResult.Success, repo.inviteToGroup(gid, "bob", aliceToken))
            gid
        }
        SessionManager.saveSession(context, bobToken, "bob", "bob@example.com")
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        var joined: String? = null
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity ->
            activity.setContent { GroupInvitesScreen(onBack = {}, onJoinedGroup = { joined = it }) }
        }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Invited by @alice").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Join").performClick()
        compose.waitUntil(10_000) { joined != null }
        assertEquals(groupId, joined)
        assertEquals(listOf("alice", "bob"), runBlocking { repo.getGroupMembers(groupId, bobToken) }.map { it.username })
    }
}

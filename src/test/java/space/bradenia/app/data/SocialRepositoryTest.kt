/*
 * Checks the social repository's search, friend and block calls against a local test server that
 * is started before each test and stopped after it. setUp creates three accounts directly in the
 * server's state and saves the first one's token as the signed-in session, so every repository
 * call acts as that user. Results are read back through the same repository, so each assertion
 * covers both the request and the effect the server stored.
 */
package space.bradenia.app.data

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
import stubserver.StubServer
import stubserver.StubServerHarness
import stubserver.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class SocialRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var server: StubServer

    /** An account with a username on the server; returns its session token. */
    private fun account(username: String, discoverable: Boolean = true): String = synchronized(server.state) {
        // The block holds server.state's monitor while the user is inserted and a session is
        // opened for it; the session's token is returned so a caller can sign in as this user.
        val user = StubUser(username, "$username@example.com", "", username, "IN", server.state.now())
        user.username = username
        // setUp passes false for the third account, and that is what keeps it out of search
        // results.
        user.discoverable = discoverable
        server.state.users[user.id] = user
        server.state.newSession(user, "device-$username").token
    }

    @Before fun setUp() {
        server = StubServerHarness.start(context)
        SessionManager.saveSession(context, account("meera"), "meera", "meera@example.com")
        account("mohan")
        account("monika", discoverable = false)
    }

    @After fun tearDown() = StubServerHarness.stop(context)

    @Test fun searchFindsDiscoverableUsersOnly() = runBlocking {
        // Both "mohan" and "monika" start with "mo" and the signed-in "meera" does not, so a
        // result of only "mohan" shows that the non-discoverable account is filtered out.
        assertEquals(listOf("mohan"), SocialRepository.searchUsers(context, "mo").map { it.username })
    }

    @Test fun addAndRemoveFriend() = runBlocking {
        assertEquals(SimpleResult.Success, SocialRepository.addFriend(context, "mohan"))
        assertEquals(listOf("mohan"), SocialRepository.getFriends(context).map { it.username })
        // An unknown username comes back as a Failure value carrying the server's error code; it
        // is returned, not thrown.
        assertEquals(SimpleResult.Failure("user_not_found"), SocialRepository.addFriend(context, "nobody"))
        SocialRepository.removeFriend(context, "mohan")
        assertTrue(SocialRepository.getFriends(context).isEmpty())
    }

    @Test fun blockedUserIsListedUntilUnblocked() = runBlocking {
        // The user is made a friend first, so the empty friend list checked later shows that the
        // block removed an existing friendship.
        SocialRepository.addFriend(context, "mohan")
        SocialRepository.blockUser(context, "mohan")
        assertEquals(listOf("mohan"), SocialRepository.getBlocked(context).map { it.username })
        // A block ends the friendship and hides the user from search.
        assertTrue(SocialRepository.getFriends(context).isEmpty())
        assertTrue(SocialRepository.searchUsers(context, "mohan").isEmpty())
        SocialRepository.unblockUser(context, "mohan")
        assertTrue(SocialRepository.getBlocked(context).isEmpty())
    }
}

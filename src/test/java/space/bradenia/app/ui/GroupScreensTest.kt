/*
 * Checks the group screens end to end against a local test server: accepting an invite, reading
 * and sending in a group chat, and joining by scanning a QR code from MainActivity. accounts()
 * starts a fresh server and registers users with chosen identity keys. show() hosts a composable
 * in a launched ComponentActivity. Setup goes through GroupChatRepository directly, only the step
 * under test is done in the UI, and its effect is then read back through the repository.
 */
package space.bradenia.app.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import java.security.KeyPair
import org.json.JSONObject
import org.junit.Assert.assertTrue
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.MainActivity
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.crypto.IdentityKeyStore
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.SimpleResult
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServerHarness
import stubserver.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GroupScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Every scenario launched by show() is recorded here so that tearDown can close it.
     */
    private val opened = mutableListOf<ActivityScenario<ComponentActivity>>()

    @After fun tearDown() {
        opened.forEach { it.close() }
        StubServerHarness.stop(context)
    }

    /** Signs [names] up on a fresh stand-in server, each with [keys] as identity key; returns their tokens. */
    private fun accounts(vararg names: String, keys: (String) -> KeyPair = { IdentityKeyStore.generateFreshKeyPair() }): List<String> {
        SoftwareKeyStoreProvider.install()
        val server = StubServerHarness.start(context)
        // Users and sessions are added while holding server.state's monitor, and each user's
        // public key is stored as a JWK JSON string built from keys(name).
        return synchronized(server.state) {
            names.map { name ->
                val user = StubUser(server.state.randomId(), "$name@example.com", "", name, "IN", server.state.now())
                user.username = name
                user.publicKeyJwk = JSONObject(BradeniaCrypto.publicKeyToJwk(keys(name).public)).toString()
                server.state.users[user.id] = user
                server.state.newSession(user, "device-$name").token
            }
        }
    }

    private fun show(content: @Composable () -> Unit) {
        // The activity is registered with Robolectric's package manager first, so the launch can
        // resolve ComponentActivity.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        opened += ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
    }

    @Test fun acceptingAnInviteJoinsTheGroup() {
        val (aliceToken, bobToken) = accounts("alice", "bob")
        val repo = GroupChatRepository(context, (context as BradeniaApplication).database)
        val groupId = runBlocking {
            // createGroup returns a pair whose second part holds the new group; !! fails the test
            // if it is null.
            val gid = repo.createGroup("Hikers", "", aliceToken).second!!.groupId
            assertEquals(SimpleResult.Success, repo.inviteToGroup(gid, "bob", aliceToken))
            gid
        }
        // Bob's session is saved only after the invite exists, so the screen acts as the invited
        // user.
        SessionManager.saveSession(context, bobToken, "bob", "bob@example.com")
        var joined: String? = null
        show { GroupInvitesScreen(onBack = {}, onJoinedGroup = { joined = it }) }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Invited by @alice").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Join").performClick()
        compose.waitUntil(10_000) { joined != null }
        assertEquals(groupId, joined)
        // Membership is read back from the server as bob, expecting both names in this order.
        assertEquals(listOf("alice", "bob"), runBlocking { repo.getGroupMembers(groupId, bobToken) }.map { it.username })
    }

    @Test fun groupConversationShowsMembersMessagesAndSends() {
        val device = BradeniaCrypto.ensureIdentityKeyPair()
        val bobKeys = IdentityKeyStore.generateFreshKeyPair()
        // In each test, the account whose session is saved on the device gets the key pair from
        // ensureIdentityKeyPair, here alice; bob gets a separate fresh pair.
        val (aliceToken, bobToken) = accounts("alice", "bob") { if (it == "alice") device else bobKeys }
        val app = context as BradeniaApplication
        val alice = GroupChatRepository(context, app.database)
        // Bob has his own in-memory database, so his synced messages stay apart from the app
        // database that the screen reads.
        val bobDb = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val bob = GroupChatRepository(context, bobDb)
        val groupId = runBlocking {
            val created = alice.createGroup("Hikers", "", aliceToken).second!!
            // Alice rotates the group keys, and bob joins by code and sends a text, all before the
            // screen opens, so the screen must show a message that already exists.
            alice.rotateAndDistributeGroupKeys(created.groupId, "alice", device.private, aliceToken)
            bob.requestJoinGroup(created.joinCode!!, bobToken)
            assertTrue(bob.sendGroupTextMessage("bob", created.groupId, "trail is open", bobKeys.private, bobToken))
            created.groupId
        }
        SessionManager.saveSession(context, aliceToken, "alice", "alice@example.com")
        show { GroupChatScreen(groupId, onBack = {}, onOpenAdmin = {}, onOpenKeySetup = {}) }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("trail is open").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("@bob").assertExists()
        compose.onNodeWithText("Message").performTextInput("see you there")
        compose.onNodeWithContentDescription("Send").performClick()
        // Each poll syncs bob's copy of the group and then looks for the new text, so the wait
        // ends only once the message sent from the screen has reached bob's database.
        compose.waitUntil(10_000) {
            runBlocking { bob.syncGroupMessages(groupId, "bob", bobKeys.private, bobToken) }
            runBlocking { bobDb.messageDao().getAllForPeerOnce(groupId) }.any { it.text == "see you there" }
        }
        // The in-memory database is closed here because tearDown closes only the scenarios and the
        // server.
        bobDb.close()
    }

    @Test fun scanningAGroupsQrCodeFromTheChatListJoinsIt() {
        // Here bob is the one signed in, so he gets the device key pair and alice a fresh one.
        val (aliceToken, bobToken) = accounts("alice", "bob") {
            if (it == "bob") BradeniaCrypto.ensureIdentityKeyPair() else IdentityKeyStore.generateFreshKeyPair()
        }
        val repo = GroupChatRepository(context, (context as BradeniaApplication).database)
        val group = runBlocking { repo.createGroup("Hikers", "", aliceToken).second!! }
        SessionManager.saveSession(context, bobToken, "bob", "bob@example.com")
        // commit() writes synchronously, so the flag is stored before MainActivity is launched.
        context.getSharedPreferences("bradenia_prefs", Context.MODE_PRIVATE).edit().putBoolean("seen_onboarding", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The camera app answers with [picture].
            fun takePicture(picture: Bitmap) {
                compose.onNodeWithText("Take a picture of a QR code").performClick()
                scenario.onActivity {
                    // Takes the intent the screen started for a result and answers it with
                    // RESULT_OK and the bitmap in the "data" extra, the way a camera app returns a
                    // thumbnail.
                    val camera = shadowOf(it).nextStartedActivityForResult.intent
                    shadowOf(it).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", picture))
                }
            }
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Scan").performClick()
            // A plain white picture holds no code, so the screen must report that none was found.
            takePicture(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
            compose.onNodeWithText("No QR code found").assertExists()

            val code = QRCodeWriter().encode("bradenia://chat?code=${group.joinCode}", BarcodeFormat.QR_CODE, 120, 120)
            // Pixel index i maps to x = i % 120 and y = i / 120, row by row; for example, index
            // 121 is x 1, y 1. Set bits become black.
            takePicture(Bitmap.createBitmap(IntArray(120 * 120) { if (code[it % 120, it / 120]) Color.BLACK else Color.WHITE }, 120, 120, Bitmap.Config.ARGB_8888))
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Hikers").fetchSemanticsNodes().isNotEmpty() }
        }
        // Bob's membership is confirmed through the repository after the activity has closed.
        assertEquals(listOf("alice", "bob"), runBlocking { repo.getGroupMembers(group.groupId, bobToken) }.map { it.username })
    }
}

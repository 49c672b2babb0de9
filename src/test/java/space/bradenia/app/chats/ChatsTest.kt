/*
 * Tests one-to-one chats between two accounts written straight into the test server's state. Each
 * Device has its own identity key pair and session token; alice uses the application's database
 * and bob an in-memory Room database. The app holds only one identity and one session at a time,
 * so use() switches them to a device before that device's repository acts. Tests send through
 * ChatRepository, sync the receiver with receive(), and check the decrypted rows in that device's
 * message DAO, the server's relayed data or its stored files. Some go through UI helpers,
 * MainActivity's purchase flow or ShareReceiverActivity instead. tearDown stops the server, closes
 * bob's database and wipes the app database.
 */
package space.bradenia.app.chats

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.razorpay.Checkout
import com.razorpay.PaymentData
import java.security.KeyPair
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.MainActivity
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.crypto.IdentityKeyStore
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.PinnedChatsRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.VerifiedSafetyStore
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.media.MediaFileOpener
import space.bradenia.app.share.ShareReceiverActivity
import space.bradenia.app.network.RealtimeNudge
import space.bradenia.app.ui.NudgeCollector
import space.bradenia.app.ui.blockPeer
import space.bradenia.app.ui.chatListRowPinAction
import space.bradenia.app.ui.deleteConversation
import space.bradenia.app.ui.sortChatsForList
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServer
import stubserver.StubServerHarness
import stubserver.StubUser

/** One-to-one chats and their media, two users on one stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChatsTest {
    /**
     * The rule launches no activity; the share test launches its own, and the rule finds nodes in
     * it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Read on each use, so it always gives the current test's application.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer

    /** One user's device: account, session token, identity key and database. */
    private inner class Device(val name: String, val db: AppDatabase) {
        /**
         * A fresh pair per device, stored as the app's identity only when use() persists it.
         */
        val keys: KeyPair = IdentityKeyStore.generateFreshKeyPair()
        val token: String
        /**
         * A new ChatRepository on each access, bound to the app context and this device's
         * database.
         */
        val repo get() = ChatRepository(context, db)

        init {
            // Registers the account and its public key as a JWK string directly in the server
            // state, with no sign-up request.
            val user = StubUser(server.state.randomId(), "$name@example.org", "", name, "IN", 0L)
            user.username = name
            user.publicKeyJwk = JSONObject(BradeniaCrypto.publicKeyToJwk(keys.public)).toString()
            server.state.users[user.id] = user
            // A session is created at once, so the token works before the device is ever made
            // current.
            token = server.state.newSession(user, "device-$name").token
        }

        /** Makes this the signed-in user of the (one) app under test. */
        fun use(): Device {
            // Every action as a device must follow its own use(), since the identity key and
            // session saved here are the app's only ones.
            BradeniaCrypto.persistIdentityKeyPair(keys)
            SessionManager.saveSession(context, token, name, "$name@example.org")
            return this
        }
    }

    private lateinit var alice: Device
    private lateinit var bob: Device

    @Before
    fun setUp() {
        // The software key store is installed before the server starts and before any key is
        // generated or persisted.
        SoftwareKeyStoreProvider.install()
        server = StubServerHarness.start(context)
        // alice shares the application's database, which tearDown wipes; bob's lives only in
        // memory and is closed there.
        alice = Device("alice", (context as BradeniaApplication).database)
        bob = Device("bob", Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build())
    }

    @After
    fun tearDown() {
        StubServerHarness.stop(context)
        bob.db.close()
        AppDatabase.wipe(context)
    }

    /**
     * Switches the app to this device, syncs its messages and returns how many new ones were
     * fetched.
     */
    private suspend fun Device.receive(): Int = use().repo.syncMessages(name, token)

    @Test
    fun twoUsersReadEachOthersTextDecryptedWhileTheServerHoldsCiphertext() = runBlocking {
        // Each send returns true on success; bob's sync then finds exactly one message.
        assertTrue(alice.use().repo.sendTextMessage("alice", "bob", "hello bob", alice.token))
        assertEquals(1, bob.receive())
        assertEquals("hello bob", bob.db.messageDao().getAllForPeerOnce("alice").single().text)

        // The reply ratchets forward; a second message on the new chain still decrypts.
        assertTrue(bob.repo.sendTextMessage("bob", "alice", "hi alice", bob.token))
        assertTrue(bob.repo.sendTextMessage("bob", "alice", "how are you", bob.token))
        assertEquals(2, alice.receive())
        // alice's stored conversation holds her own sent text too, in order with the two she
        // received.
        assertEquals(
            listOf("hello bob", "hi alice", "how are you"),
            alice.db.messageDao().getAllForPeerOnce("bob").map { it.text },
        )
        // Nothing readable reached the server.
        val relayed = server.dispatch("getMessages", JSONObject().put("afterId", 0), alice.token).toString()
        // The whole getMessages reply for alice, as text, must not contain the plaintext of bob's
        // reply.
        assertFalse(relayed.contains("hi alice"))
    }

    @Test
    fun bothSidesSeeTheSameSafetyNumberAndVerificationFollowsIt() = runBlocking {
        // Each side works out the number from its own session; !! fails the test if either gets
        // none.
        val seenByAlice = alice.use().repo.safetyNumber("alice", "bob", alice.token)!!
        val seenByBob = bob.use().repo.safetyNumber("bob", "alice", bob.token)!!
        assertEquals(seenByAlice, seenByBob)
        // Marked for alice with the number bob computed, which the line above showed is also
        // alice's.
        VerifiedSafetyStore.markVerified(context, "alice", seenByBob)
        assertTrue(VerifiedSafetyStore.isStillValid(context, "alice", seenByBob))
        // A changed key gives another number, which no longer counts as verified.
        assertFalse(VerifiedSafetyStore.isStillValid(context, "alice", seenByBob.reversed()))
    }

    @Test
    fun pinningMovesAChatToTheTopAndUnpinningPutsItBack() = runBlocking {
        // The rows differ only in username and time; dave's time is later, so with no pins dave
        // sorts first.
        val older = ChatRepository.ChatListItem("carol", "Carol", null, null, "2026-01-01T10:00:00Z", 0, "", "text")
        val newer = ChatRepository.ChatListItem("dave", "Dave", null, null, "2026-01-02T10:00:00Z", 0, "", "text")
        // A flow of pinned keys; first() reads the current set after each toggle.
        val pinned = PinnedChatsRepository.observePinnedKeys(context)
        // Called with false, carol ends up on top; called again with true, she moves back below
        // the newer dave.
        chatListRowPinAction(false, context, older)
        // The input order differs between the two asserts, so neither result can just echo its
        // input.
        assertEquals(listOf("carol", "dave"), sortChatsForList(listOf(newer, older), pinned.first()).map { it.username })
        chatListRowPinAction(true, context, older)
        assertEquals(listOf("dave", "carol"), sortChatsForList(listOf(older, newer), pinned.first()).map { it.username })
    }

    @Test
    fun aMessageNudgeFromANewSenderShowsOneUnread() = runBlocking {
        // The collector writes chat rows into this state; it starts empty, so carol's row must
        // come from the nudge itself.
        val chats = mutableStateOf(emptyList<ChatRepository.ChatListItem>())
        val app = context as BradeniaApplication
        // A reload just ran, so the nudge only updates the rows.
        val collector = NudgeCollector(
            Ref.LongRef().apply { element = System.currentTimeMillis() }, chats, mutableStateOf(emptyList()),
            context, app, alice.repo, GroupChatRepository(context, app.database), mutableStateOf(0),
        )
        // Each message nudge from carol adds one unread to the same row: one row with 1 after the
        // first, still one row with 2 after the second.
        collector.emit(RealtimeNudge("message", "carol", JSONObject()))
        assertEquals(1, chats.value.single().unread)
        collector.emit(RealtimeNudge("message", "carol", JSONObject()))
        assertEquals(2, chats.value.single().unread)
    }

    @Test
    fun blockingStopsDeliveryBothWays() = runBlocking {
        // Takes blockPeer's status text, which the assert also prints if it lacks blocked.
        var status = ""
        bob.use()
        // bob blocks alice under his own session; afterwards sends fail in both directions and
        // bob's sync fetches nothing.
        blockPeer(context, "alice") { status = it }
        assertTrue(status, status.contains("blocked"))
        assertFalse(alice.use().repo.sendTextMessage("alice", "bob", "let me in", alice.token))
        assertFalse(bob.use().repo.sendTextMessage("bob", "alice", "bye", bob.token))
        assertEquals(0, bob.receive())
    }

    @Test
    fun deletingAConversationRemovesItFromTheListAndTheDevice() = runBlocking {
        // alice never syncs, so bob appears in her chat list from what the server holds alone.
        bob.use().repo.sendTextMessage("bob", "alice", "see you", bob.token)
        assertEquals(listOf("bob"), alice.use().repo.getChatList(alice.token).map { it.username })
        var left = false
        // The callback runs once the conversation is deleted; the chat list and alice's stored
        // messages are then both checked empty.
        deleteConversation(alice.repo, alice.token, "bob") { left = true }
        assertTrue(left)
        assertEquals(emptyList<String>(), alice.repo.getChatList(alice.token).map { it.username })
        assertTrue(alice.db.messageDao().getAllForPeerOnce("bob").isEmpty())
    }

    @Test
    fun aSentPhotoOpensDecryptedForThePeerAndATamperedBlobIsRefused() = runBlocking {
        // A 1×1 PNG.
        val photo = java.util.Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")
        // Media is the Unlimited plan's: a free account's photo is neither stored nor relayed.
        val refused = alice.use().repo.sendMediaMessage("alice", "bob", photo, "dot.png", "image/png", alice.token)
        // The refusal also leaves no file on the server and nothing for bob to fetch.
        assertEquals(ChatRepository.MediaSendResult.Failure("plan_required"), refused)
        assertTrue(server.state.files.isEmpty())
        assertEquals(0, bob.receive())

        // alice is made current before MainActivity is launched for the purchase.
        buyUnlimited(alice.use())
        val sent = alice.repo.sendMediaMessage("alice", "bob", photo, "dot.png", "image/png", alice.token)
        // The result's text is the assert message, so a failure shows which result came back.
        assertTrue(sent.toString(), sent is ChatRepository.MediaSendResult.Success)
        bob.receive()
        val row = bob.db.messageDao().getAllForPeerOnce("alice").single()
        // The blob is looked up by the row's mediaPath and must not equal the photo's bytes.
        val blob = server.state.files.getValue(row.mediaPath!!).bytes
        assertFalse(blob.contentEquals(photo))

        // One byte of the stored blob is changed in the array itself, so decryptToCacheFile reads
        // the altered bytes and must return null; undoing the change lets the same row open to the
        // original bytes.
        blob[0] = (blob[0] + 1).toByte()
        assertNull("tampered", MediaFileOpener.decryptToCacheFile(context, row.mediaPath!!, bob.token, row))
        blob[0] = (blob[0] - 1).toByte()
        val opened = MediaFileOpener.decryptToCacheFile(context, row.mediaPath!!, bob.token, row)
        assertNotNull("opened", opened)
        assertArrayEquals(photo, opened!!.readBytes())
    }

    /** Buys Unlimited as [device] through MainActivity, this test paying the billing stand-in's order. */
    private fun buyUnlimited(device: Device) {
        // Checkout.paymentAnswer is set so the checkout step marks the order paid on the server
        // and returns payment data carrying that same order id.
        Checkout.paymentAnswer = { orderId ->
            server.state.markOrderPaid(orderId)
            PaymentData(orderId = orderId, paymentId = "pay_test", signature = "signed")
        }
        // Set by the purchase callback; null until it reports.
        var answer: Pair<Boolean, String>? = null
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.startPurchase("paid449", device.token) { ok, message -> answer = ok to message } }
            // Idles the main looper for up to 10 s so the purchase's main-thread work can run,
            // stopping as soon as the callback has answered.
            val until = System.currentTimeMillis() + 10_000
            while (answer == null && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        // Expects success with the message verified; the hook is cleared after a passing check, so
        // later purchases are not paid automatically.
        assertEquals(true to "verified", answer)
        Checkout.paymentAnswer = null
    }

    @Test
    fun textSharedIntoTheAppIsSentToTheChosenChat() {
        // bob writes to alice first so there is a chat with bob for the share screen to show once
        // alice is current.
        runBlocking {
            bob.use().repo.sendTextMessage("bob", "alice", "share something", bob.token)
            alice.use()
        }
        val share = Intent(context, ShareReceiverActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared link")
        ActivityScenario.launch<ShareReceiverActivity>(share).use {
            // Rows load asynchronously, so the test waits up to 10 s for @bob before choosing it
            // and sending to that one chat.
            compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("@bob") > 0 }
            compose.onNodeWithText("@bob").performClick()
            compose.onNodeWithText("Send (1)").performClick()
        }
        runBlocking {
            // The share is sent in the background as alice; bob reads it once it has arrived.
            val deadline = System.currentTimeMillis() + 10_000
            // Polls bob's raw getMessages for up to 10 s until the server holds a message, then
            // bob syncs and only incoming rows are compared.
            while (server.dispatch("getMessages", JSONObject(), bob.token).getJSONArray("messages").length() == 0 &&
                System.currentTimeMillis() < deadline) Thread.sleep(100)
            bob.receive()
            assertEquals(listOf("a shared link"), bob.db.messageDao().getAllForPeerOnce("alice").filter { it.direction == "in" }.map { it.text })
        }
    }

    /**
     * Counts matching nodes without asserting, so waitUntil can poll while none exist yet.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}

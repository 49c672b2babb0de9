/*
 * Runs group chats among several accounts, each a Member with its own in-memory database,
 * GroupChatRepository and session token created directly in the server state. groupOf creates a
 * group and distributes its first keys as admin. Members then join by code or are added, and each
 * test runs the key steps that follow before messages are exchanged. texts syncs a member's group
 * messages and returns what is stored, so the tests compare what each member can read after joins,
 * removals and refused admin actions.
 */
package space.bradenia.app.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.ui.removeGroupMember
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServer
import stubserver.StubServerHarness
import stubserver.StubUser

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GroupChatRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer

    /** One account with its own device database; [keys] are its identity keys. */
    private inner class Member(val name: String, val keys: KeyPair = newKeyPair()) {
        /**
         * Main-thread queries are allowed since the repository calls here run on the test thread.
         */
        val db: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        val repo = GroupChatRepository(context, db)
        /**
         * The account and session are written under a lock on the server state, as the user map
         * and sessions are changed directly.
         */
        val token: String = synchronized(server.state) {
            val state = server.state
            val user = StubUser(state.randomId(), "$name@example.com", state.hashPassword("pw"), name, "IN", state.now())
            user.username = name
            user.publicKeyJwk = JSONObject(BradeniaCrypto.publicKeyToJwk(keys.public)).toString()
            state.users[user.id] = user
            state.newSession(user, "device-$name").token
        }

        fun texts(groupId: String): Set<String?> = runBlocking {
            // Syncs with this member's private key, then returns the stored texts as a set, so
            // order and repeats do not matter.
            repo.syncGroupMessages(groupId, name, keys.private, token)
            db.messageDao().getAllForPeerOnce(groupId).map { it.text }.toSet()
        }

        fun send(groupId: String, text: String) = runBlocking {
            repo.sendGroupTextMessage(name, groupId, text, keys.private, token)
        }
    }

    /**
     * A fresh secp256r1 pair for any member not given keys.
     */
    private fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    @Before
    fun startServer() {
        SoftwareKeyStoreProvider.install()
        server = StubServerHarness.start(context)
    }

    @After
    fun stopServer() {
        StubServerHarness.stop(context)
    }

    /** Creates a group owned by [admin] and sets up its keys as the key setup screen does. */
    private fun groupOf(admin: Member): CreateGroupResult = runBlocking {
        // second holds the created group, and !! fails the test if creation returned none; the key
        // distribution that follows must also succeed.
        val created = admin.repo.createGroup("Hikers", "weekend trips", admin.token).second!!
        assertTrue(admin.repo.rotateAndDistributeGroupKeys(created.groupId, admin.name, admin.keys.private, admin.token))
        created
    }

    @Test
    fun secondUserJoinsByCodeAndBothReadGroupMessages() = runBlocking {
        val alice = Member("alice")
        val bob = Member("bob")
        val created = groupOf(alice)
        val gid = created.groupId

        // The preview for the code names the same group and shows that bob is not yet a member.
        val preview = bob.repo.getJoinPreview(created.joinCode!!, bob.token)!!
        assertEquals(gid, preview.groupId)
        assertFalse(preview.alreadyMember)
        val (joined, result) = bob.repo.requestJoinGroup(created.joinCode!!, bob.token)
        assertEquals(SimpleResult.Success, joined)
        assertEquals(gid, result?.groupId)
        // What GroupKeyAutoRotator runs on each side after the join.
        assertTrue(bob.repo.publishMySenderKeyToAllMembers(gid, bob.name, bob.keys.private, bob.token))
        assertEquals(1, alice.repo.processPendingRotationsAsAdmin(alice.name, alice.keys.private, alice.token))

        assertTrue(alice.send(gid, "meet at 7"))
        assertTrue(bob.send(gid, "on my way"))
        // Each member reads both texts, their own and the other's.
        assertEquals(setOf("meet at 7", "on my way"), bob.texts(gid))
        assertEquals(setOf("meet at 7", "on my way"), alice.texts(gid))
    }

    @Test
    fun removingMemberRotatesKeySoTheyCannotReadTheNextMessage() = runBlocking {
        // The admin's screen rotates with this device's identity key.
        val alice = Member("alice", BradeniaCrypto.ensureIdentityKeyPair())
        val bob = Member("bob")
        val carol = Member("carol")
        val gid = groupOf(alice).groupId
        assertEquals(SimpleResult.Success, alice.repo.addGroupMember(gid, "bob", alice.token))
        assertEquals(SimpleResult.Success, alice.repo.addGroupMember(gid, "carol", alice.token))
        // After both additions alice handles exactly one pending rotation before sending.
        assertEquals(1, alice.repo.processPendingRotationsAsAdmin(alice.name, alice.keys.private, alice.token))
        assertTrue(alice.send(gid, "before"))
        assertEquals(setOf("before"), carol.texts(gid))
        // The key version of alice's sender key as carol holds it, compared again after the
        // removal.
        val keyBefore = carol.db.groupSenderKeyStateDao().get(gid, "alice")!!.keyVersion

        val members = mutableStateOf(alice.repo.getGroupMembers(gid, alice.token))
        val errorText = mutableStateOf<String?>(null)
        // members and errorText are the states the test reads back; the other states are fresh
        // values that only the helper touches.
        removeGroupMember(
            alice.repo, gid, members.value.first { it.username == "carol" }, alice.token,
            mutableStateOf(false), mutableStateOf(null), context, alice.name, mutableStateOf(true),
            mutableStateOf(null), members, mutableStateOf(emptyList()), mutableStateOf(""), mutableStateOf(""),
            errorText, mutableStateOf(false), mutableStateOf(false),
        )
        assertEquals(null, errorText.value)
        // On success the helper leaves errorText null and drops carol from members.
        assertEquals(listOf("alice", "bob"), members.value.map { it.username })

        assertTrue(alice.send(gid, "after"))
        // bob, still a member, reads the message sent after the removal; carol's sync adds nothing
        // new.
        assertEquals(setOf("before", "after"), bob.texts(gid))
        assertEquals(setOf("before"), carol.texts(gid))
        // Carol never got a chain of the new key version.
        assertEquals(keyBefore, carol.db.groupSenderKeyStateDao().get(gid, "alice")!!.keyVersion)
    }

    @Test
    fun nonAdminAdminActionsAreRefused() = runBlocking {
        val alice = Member("alice")
        val bob = Member("bob")
        val gid = groupOf(alice).groupId
        assertEquals(SimpleResult.Success, alice.repo.addGroupMember(gid, "bob", alice.token))

        // Each admin action by bob is refused: promotion with not_admin, a new join code as null,
        // and key rotation as false.
        assertEquals(SimpleResult.Failure("not_admin"), bob.repo.promoteGroupAdmin(gid, "bob", bob.token))
        assertEquals(null, bob.repo.regenerateJoinCode(gid, bob.token))
        assertFalse(bob.repo.rotateAndDistributeGroupKeys(gid, bob.name, bob.keys.private, bob.token))
        val members = mutableStateOf(bob.repo.getGroupMembers(gid, bob.token))
        val errorText = mutableStateOf<String?>(null)
        removeGroupMember(
            bob.repo, gid, members.value.first { it.username == "alice" }, bob.token,
            mutableStateOf(false), mutableStateOf(null), context, bob.name, mutableStateOf(false),
            mutableStateOf(null), members, mutableStateOf(emptyList()), mutableStateOf(""), mutableStateOf(""),
            errorText, mutableStateOf(false), mutableStateOf(false),
        )
        // The helper puts the server's reason in its error text, and the roles alice fetches show
        // that nobody was promoted or removed.
        assertEquals("Remove failed (not_admin).", errorText.value)
        assertEquals(listOf("admin", "member"), alice.repo.getGroupMembers(gid, alice.token).map { it.role })
    }
}

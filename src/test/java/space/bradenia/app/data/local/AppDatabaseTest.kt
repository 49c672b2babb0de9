/*
 * Exercises the encrypted message database through its message DAO. Rows are written, read back by
 * id, by peer and by media, updated, and deleted by tombstone. setUp installs a software key-store
 * provider before any test opens the database. tearDown wipes the database, so each test starts
 * from an empty store.
 */
package space.bradenia.app.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AppDatabaseTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = SoftwareKeyStoreProvider.install()

    @After
    fun tearDown() = AppDatabase.wipe(context)

    /**
     * Builds a complete incoming row for peer "bob" in which only the id, the time and the
     * optional media path vary. clientMsgId is derived from the id, so "m1" gives "c-m1".
     */
    private fun message(id: String, timeIso: String, mediaPath: String? = null) = MessageEntity(
        id = id, peerUsername = "bob", direction = "in", timeIso = timeIso, text = "hi $id", status = "sent",
        delivered = true, read = false, messageType = "text", mediaPath = mediaPath, localMediaPath = null,
        mimeType = null, fileName = null, durationSeconds = null, ratchetIndex = 3, clientMsgId = "c-$id",
        dhPublicKey = null, dhStepped = true, dhGen = null, dhGenKey = null, replyToId = null,
    )

    @Test
    fun messageRowRoundTripsThroughTheEncryptedDatabase() = runBlocking {
        val dao = AppDatabase.getInstance(context).messageDao()
        val first = message("m1", "2026-01-01T10:00:00Z")
        dao.upsert(first)
        dao.upsert(message("m2", "2026-01-01T11:00:00Z", mediaPath = "media/a.jpg"))

        // The row read back must equal the value that was inserted, including fields such as
        // ratchetIndex 3 and dhStepped true.
        assertEquals(first, dao.getById("m1"))
        // Rows for one peer come back oldest first: m1 at 10:00 comes before m2 at 11:00.
        assertEquals(listOf("m1", "m2"), dao.getAllForPeerOnce("bob").map { it.id })
        // Only m2 has a mediaPath, so it is the only shared-media row; first() takes the flow's
        // current value.
        assertEquals(listOf("m2"), dao.observeSharedMedia("bob").first().map { it.id })
        // Two rows for the same peer still yield that peer only once.
        assertEquals(listOf("bob"), dao.getAllConversationPeers())

        dao.updateReactions("m1", "{\"alice\":\"👍\"}")
        // Setting null clears the reactions JSON written on the line before.
        dao.updateReactions("m1", null)
        assertNull(dao.getById("m1")!!.reactions)

        // The tombstone deletes the row, and its timestamp becomes the value returned by
        // getLatestTombstoneCheckpoint.
        dao.applyTombstone("m1", "2026-01-02T00:00:00Z")
        assertNull(dao.getById("m1"))
        assertEquals("2026-01-02T00:00:00Z", dao.getLatestTombstoneCheckpoint())
    }

    @Test
    fun sentMessageAwaitingItsServerTimeSortsAsTheNewest() = runBlocking {
        val dao = AppDatabase.getInstance(context).messageDao()
        dao.upsert(message("m1", "2026-01-01T10:00:00Z"))
        // m2 is outgoing and its timeIso is empty, yet both the conversation flow and
        // getLastMessage are expected to put it ahead of m1.
        dao.upsert(message("m2", "").copy(direction = "out"))

        assertEquals(listOf("m2", "m1"), dao.observeConversation("bob").first().map { it.id })
        assertEquals("m2", dao.getLastMessage("bob")!!.id)
    }
}

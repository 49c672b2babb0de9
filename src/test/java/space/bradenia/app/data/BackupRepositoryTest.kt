/*
 * Checks that an exported message backup restores a row only with the right passphrase and
 * unaltered bytes. One group media message is stored, exported for alice and deleted, then fed
 * back through importBackup. A wrong passphrase and a copy with its last byte flipped both return
 * false and leave the row absent. The genuine file with the right passphrase brings it back equal
 * to the original in every field but createdAtLocal. The server runs for the test and the database
 * is wiped afterwards.
 */
package space.bradenia.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlin.experimental.xor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServerHarness

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class BackupRepositoryTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        StubServerHarness.start(context)
    }

    @After
    fun tearDown() {
        StubServerHarness.stop(context)
        AppDatabase.wipe(context)
    }

    @Test
    fun backupRestoresMessagesOnlyWithItsPassphraseAndUntampered() = runBlocking {
        val db = AppDatabase.getInstance(context)
        // Fields are set explicitly, group, media and key fields included, so the final equality
        // covers each of them across the round trip.
        val message = MessageEntity(
            id = "g1", peerUsername = "group-7", isGroup = true, senderUsername = "carol", direction = "in",
            timeIso = "2026-01-01T10:00:00Z", text = null, status = "sent", delivered = true, read = false,
            messageType = "image", mediaPath = "media/g1", localMediaPath = null, mimeType = "image/jpeg",
            fileName = "g1.jpg", durationSeconds = null, ratchetIndex = 4, clientMsgId = "c-g1",
            dhPublicKey = null, dhStepped = false, dhGen = null, dhGenKey = null,
            msgKeyB64 = "key", ivB64 = "iv", authTagB64 = "tag", replyToId = null,
        )
        db.messageDao().upsert(message)
        val repository = BackupRepository(context, db)
        val file = repository.exportBackup("alice", "no-session", "correct horse")
        // Deleting the peer's messages first means only a successful import can bring g1 back.
        db.messageDao().deleteAllForPeer("group-7")

        assertFalse(repository.importBackup(file, "wrong horse"))
        // Flips the lowest bit of the final byte in a copy, leaving file intact for the later
        // import.
        val tampered = file.copyOf().also { it[it.size - 1] = it[it.size - 1] xor 1 }
        assertFalse(repository.importBackup(tampered, "correct horse"))
        // Neither failed import may have written the row, even partly.
        assertNull(db.messageDao().getById("g1"))

        assertTrue(repository.importBackup(file, "correct horse"))
        val restored = db.messageDao().getById("g1")!!
        // createdAtLocal is taken from the original before comparing, so every other field must
        // match exactly.
        assertEquals(message, restored.copy(createdAtLocal = message.createdAtLocal))
    }
}

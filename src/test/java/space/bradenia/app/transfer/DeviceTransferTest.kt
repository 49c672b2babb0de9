/*
 * Runs a whole phone-to-phone transfer inside one process. One DeviceTransferManager advertises a
 * QR payload and sends the database, and the other connects with that payload and imports it. Both
 * share one context and one database file, so the sender wipes its database right after exporting
 * and the receiver imports into a fresh one. Callbacks arrive on the main looper, which the tests
 * pump with runMainLooperUntil. setUp seeds two image messages and tearDown wipes the database.
 */
package space.bradenia.app.transfer

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider

/**
 * Two transfer managers of one process stand for the old and the new phone; they talk over the
 * Nearby stand-in's loopback sockets, as two programs would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class DeviceTransferTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The DAO is looked up on each access, so after a wipe it comes from whatever instance
     * getInstance returns at that time.
     */
    private val dao get() = AppDatabase.getInstance(context).messageDao()

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        BradeniaCrypto.init(context)
        runBlocking {
            // The times differ by the id's last digit, so m1 gets 10:00:01Z and m2 gets 10:00:02Z.
            // The key, iv and tag fields are filled so the transfer can be checked to carry them.
            dao.upsertAll(listOf("m1", "m2").map { id ->
                MessageEntity(
                    id = id, peerUsername = "bob", direction = "in", timeIso = "2026-01-01T10:00:0${id.last()}Z",
                    text = null, status = "sent", delivered = true, read = true, messageType = "image",
                    mediaPath = "media/$id", localMediaPath = null, mimeType = "image/jpeg", fileName = "$id.jpg",
                    durationSeconds = null, ratchetIndex = null, clientMsgId = null, dhPublicKey = null,
                    dhStepped = false, dhGen = null, dhGenKey = null, msgKeyB64 = "key-$id", ivB64 = "iv-$id",
                    authTagB64 = "tag-$id", replyToId = null,
                )
            })
        }
    }

    @After
    fun tearDown() = AppDatabase.wipe(context)

    private fun runMainLooperUntil(done: () -> Boolean) {
        // Tries up to 200 rounds of idling the main looper and then checking; with 20 ms sleeps
        // that is about 4 s, and it returns without failing, leaving the caller's assertion to
        // report a timeout.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun transferRestoresMessagesAndWipesTheOldPhoneOnlyAfterTheNewOneConfirms() {
        val sender = DeviceTransferManager(context)
        val receiver = DeviceTransferManager(context)
        var atConfirmation: List<MessageEntity>? = null
        var received = false
        // The ack comes once the receiver has imported; the rows are captured before
        // finalizeAfterTransfer runs, so they show the imported data.
        sender.setOnDoneAck {
            atConfirmation = runBlocking { dao.getAllMessages() }
            sender.finalizeAfterTransfer {}
        }
        val qr = sender.startAdvertising(
            onEndpointConnected = { id ->
                sender.sendDatabase(id) { fail(it) }
                // The old phone's database is exported; the new phone opens a fresh one.
                AppDatabase.wipe(context)
            },
            onError = { fail(it) },
        )
        // The payload goes to its QR string form and back, as a scanned code would; !! fails the
        // test if parsing returns null.
        receiver.startDiscoveryAndConnect(
            TransferQrPayload.fromQrString(qr.toQrString())!!, "token",
            onDbReceived = { received = true }, onError = { fail(it) },
        )
        runMainLooperUntil { received }

        assertTrue(received)
        // Newest first: m2 at 10:00:02 comes before m1, so index 1 is m1, whose key and tag must
        // arrive unchanged.
        assertEquals(listOf("m2", "m1"), atConfirmation!!.map { it.id })
        assertEquals("key-m1", atConfirmation!![1].msgKeyB64)
        assertEquals("tag-m1", atConfirmation!![1].authTagB64)
        // After finalizeAfterTransfer, the database file no longer exists on disk.
        assertFalse(context.getDatabasePath("bradenia_encrypted.db").exists())
    }

    @Test
    fun payloadWithWrongKeyOrFormatIsRefusedAndTheOldPhoneKeepsItsData() {
        val sender = DeviceTransferManager(context)
        val receiver = DeviceTransferManager(context)
        var confirmed = false
        sender.setOnDoneAck { confirmed = true }
        val qr = sender.startAdvertising(onEndpointConnected = { id -> sender.sendDatabase(id) }, onError = {})
        // Only the session secret is replaced, with a different 32-byte value, so the receiver
        // cannot decrypt what the sender sends.
        val forged = qr.copy(sessionSecretB64 = Base64.encodeToString(ByteArray(32), Base64.NO_WRAP))
        var error: String? = null
        receiver.startDiscoveryAndConnect(forged, "token", onDbReceived = { fail("imported") }, onError = { error = it })
        runMainLooperUntil { error != null }

        assertTrue(error!!.startsWith("decrypt_failed"))
        assertFalse(confirmed)
        // This sender's connect callback does not wipe, and no ack arrived, so both seeded rows
        // are still there.
        assertEquals(2, runBlocking { dao.getAllMessages() }.size)

        val wrongFormat = assertThrows(IllegalStateException::class.java) {
            // A payload whose format field names a different format is refused with an
            // IllegalStateException carrying a fixed message.
            AppDatabase.importRekeyedTransferBytes(context, "{\"format\":\"other_v1\"}".toByteArray(), ByteArray(32))
        }
        assertEquals("unsupported_transfer_payload", wrongFormat.message)
    }
}

/*
 * Unit-tests the crypto layer against a software key store installed before BradeniaCrypto.init.
 * The ratchet tests pair two fresh states from session(), take message keys from prepareSend and
 * resolveRecv, and check them by sealing and opening text with AES-GCM in seal and open. A key
 * that differs from the sending one makes open throw instead of returning text. The third test
 * covers creating and storing the identity key and its passphrase backup.
 */
package space.bradenia.app.crypto

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.data.KeyBackupRepository
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class CryptoTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        BradeniaCrypto.init(context)
    }

    /**
     * Shared by seal and open so a box opens with the key that sealed it; only the key differs
     * between messages.
     */
    private val nonce = ByteArray(12)
    /**
     * With a 128-bit tag, open's doFinal throws AEADBadTagException if the key or the box differs
     * from what seal used.
     */
    private fun seal(key: ByteArray, text: String): ByteArray = Cipher.getInstance("AES/GCM/NoPadding")
        .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
        .doFinal(text.toByteArray())
    private fun open(key: ByteArray, box: ByteArray): String = String(Cipher.getInstance("AES/GCM/NoPadding")
        .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
        .doFinal(box))

    /**
     * Each side's state is built from its own private key and the other side's public key; the
     * tests show the pair can exchange messages.
     */
    private fun session(): Pair<RatchetState, RatchetState> {
        val alice = IdentityKeyStore.generateFreshKeyPair()
        val bob = IdentityKeyStore.generateFreshKeyPair()
        return DoubleRatchet.freshState("alice", "bob", alice.private, bob.public) to
            DoubleRatchet.freshState("bob", "alice", bob.private, alice.public)
    }

    @Test
    fun ratchetSessionDecryptsInOrderOutOfOrderAndAcrossRatchetSteps() {
        val (alice, bob) = session()
        val sent = (0 until 3).map { i ->
            val k = DoubleRatchet.prepareSend(alice, "alice", "bob")
            Triple(k, seal(k.msgKey, "hello $i"), i)
        }
        // Delivered as 0, 2, 1: the skipped key of 1 is kept until it arrives.
        for ((k, box, i) in listOf(sent[0], sent[2], sent[1])) {
            // !! makes a missing key fail the test, and open then shows the key equals the one
            // that sealed the box.
            val key = DoubleRatchet.resolveRecv(bob, "bob", "alice", k.index, k.dhPublicKey, k.dhStepped)!!
            assertEquals("hello $i", open(key, box))
        }
        // A replayed index finds no key any more.
        assertNull(DoubleRatchet.resolveRecv(bob, "bob", "alice", sent[1].first.index, null, false))

        // Bob's reply ratchets with Alice's key; Alice follows the step.
        val reply = DoubleRatchet.prepareSend(bob, "bob", "alice")
        // bob has not sent before, so his first reply carries a DH step.
        assertEquals(true, reply.dhStepped)
        val key = DoubleRatchet.resolveRecv(alice, "alice", "bob", reply.index, reply.dhPublicKey, reply.dhStepped)!!
        // Sealed with bob's key and opened with alice's resolved key, so the assert holds only if
        // the two keys are equal.
        assertEquals("hi back", open(key, seal(reply.msgKey, "hi back")))
    }

    @Test
    fun ratchetRefusesToSkipMoreThanTheLimitAndKeepsItsState() {
        val (alice, bob) = session()
        val first = DoubleRatchet.prepareSend(alice, "alice", "bob")
        // A copy taken before the refusal; equality afterwards shows that resolveRecv left bob's
        // state unchanged.
        val before = bob.copy()
        // Index 1001 with nothing received yet would mean skipping keys for indices 0 through
        // 1000, which is refused with null.
        assertNull(DoubleRatchet.resolveRecv(bob, "bob", "alice", 1001, null, false))
        assertEquals(before, bob)
        // The refused message left the chain where it was, so the next one still opens.
        assertArrayEquals(first.msgKey, DoubleRatchet.resolveRecv(bob, "bob", "alice", 0, first.dhPublicKey, false))
    }

    @Test
    fun identityKeyIsMadeOnceAndSurvivesItsBackupOnlyWithThePassphrase() {
        // A second call returns the stored pair rather than a new one, and IdentityKeyStore loads
        // the same public key.
        val identity = BradeniaCrypto.ensureIdentityKeyPair()
        assertEquals(identity.public, BradeniaCrypto.ensureIdentityKeyPair().public)
        assertEquals(identity.public, IdentityKeyStore.loadKeyPair(context)!!.public)

        // The pair is turned into a JWK and wrapped under the passphrase; unwrapping with another
        // passphrase must throw WrongPassphraseException rather than return a key.
        val wrapped = KeyBackupRepository.wrap("correct horse", BradeniaCrypto.identityKeyPairToJwk(identity))
        assertThrows(KeyBackupRepository.WrongPassphraseException::class.java) {
            KeyBackupRepository.unwrap("wrong horse", wrapped)
        }
        val restored = BradeniaCrypto.jwkToKeyPair(KeyBackupRepository.unwrap("correct horse", wrapped))
        // The restored private key agrees on the same secret as the original.
        val peer = IdentityKeyStore.generateFreshKeyPair()
        assertArrayEquals(
            BradeniaCrypto.deriveRawSharedSecret(identity.private, peer.public),
            BradeniaCrypto.deriveRawSharedSecret(restored.private, peer.public),
        )
        // The restored public key also comes through a JWK round trip equal to the original.
        assertEquals(identity.public, BradeniaCrypto.jwkToPublicKey(BradeniaCrypto.publicKeyToJwk(restored.public)))
    }
}

/*
 * Runs account flows of AuthRepository against the stub server: signing up with a captcha and a
 * mailed code, refusing a wrong login code, and restoring the identity key from the backup made at
 * signup. setUp clears both the session and the stored identity key, so each test starts signed
 * out with no key. signUp walks the whole signup path that the tests then build on. The server's
 * state supplies the captcha answer and the last mailed code, so no input has to be guessed.
 */
package space.bradenia.app.accounts

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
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
import space.bradenia.app.crypto.IdentityKeyStore
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.AuthResult
import space.bradenia.app.data.CaptchaResult
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.SimpleResult
import space.bradenia.app.data.UnlockResult
import space.bradenia.app.data.UsernameResult
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServer
import stubserver.StubServerHarness

/** Issue 5: sign up, log in with a code, username, key backup unlock, log out. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class AccountsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Kept so tests can read the issued captchas and the codes the server sent from its state.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        BradeniaCrypto.init(context)
        SessionManager.clear(context)
        IdentityKeyStore.clear(context)
        server = StubServerHarness.start(context)
    }

    @After
    fun tearDown() = StubServerHarness.stop(context)

    /** Signup form → mailed code → username with backup passphrase. */
    private fun signUp(email: String, username: String, passphrase: String): Unit = runBlocking {
        val captcha = (AuthRepository.getCaptcha() as CaptchaResult.Success).challenge
        // The server keeps each captcha under its token; the pair's first value is the answer the
        // signup request must carry.
        val answer = server.state.captchas.getValue(captcha.captchaToken).first
        assertEquals(SimpleResult.Success, AuthRepository.signupRequestCode("Asha", email, "long enough", "IN", captcha.captchaToken, answer))
        val verified = AuthRepository.signupVerifyCode(context, email, server.state.lastCodeFor(email)!!)
        // After the code is checked, the account exists but has no username yet. The session is
        // held as pending until createUsername runs.
        assertEquals(AuthResult.Success(username = null, needsUsername = true), verified)
        assertTrue(SessionManager.hasPendingUsername(context))
        // The passphrase given here is the one that later unlocks the key backup after a new
        // login.
        assertTrue(AuthRepository.createUsername(context, username, true, passphrase) is UsernameResult.Success)
    }

    @Test
    fun aWrongLoginCodeIsRefused() {
        signUp("ravi@example.org", "ravi", "pass phrase")
        runBlocking {
            AuthRepository.logout(context)
            // The address is sent in mixed case with a trailing space, yet the code is then found
            // under the lowercase form.
            assertEquals(SimpleResult.Success, AuthRepository.requestLoginOtp("Ravi@Example.org "))
            val right = server.state.lastCodeFor("ravi@example.org")!!
            // Picks a six-digit code that is sure to differ from the real one: 000000, unless that
            // is the real code, in which case 111111.
            val wrong = if (right == "000000") "111111" else "000000"
            assertEquals(AuthResult.Failure("invalid_or_expired_otp"), AuthRepository.verifyLoginOtp(context, "ravi@example.org", wrong))
        }
        assertFalse(SessionManager.isLoggedIn(context))
    }

    @Test
    fun theBackupMadeAtSignupUnlocksAfterANewLoginOnlyWithItsPassphrase() {
        signUp("mei@example.org", "mei", "correct passphrase")
        // Saved before logout so it can be compared with the key restored from the backup.
        val publicKey = BradeniaCrypto.ensureIdentityKeyPair().public
        // Log out wipes the session and the local key.
        runBlocking { AuthRepository.logout(context) }
        assertFalse(SessionManager.isLoggedIn(context))
        assertFalse(BradeniaCrypto.hasLocalIdentityKeyPair())

        runBlocking {
            AuthRepository.requestLoginOtp("mei@example.org")
            val login = AuthRepository.verifyLoginOtp(context, "mei@example.org", server.state.lastCodeFor("mei@example.org")!!)
            assertEquals(AuthResult.Success(username = "mei", needsUsername = false), login)
            // The login succeeds, but the private key was wiped at logout, so the backup still has
            // to be unlocked.
            assertTrue(AuthRepository.needsBackupUnlock(context))

            // A wrong passphrase fails with wrong_passphrase and leaves the unlock pending, so it
            // can be tried again.
            assertEquals(UnlockResult.Failure("wrong_passphrase"), AuthRepository.unlockWithBackupPassphrase(context, "wrong passphrase"))
            assertTrue(AuthRepository.needsBackupUnlock(context))

            assertEquals(UnlockResult.Success, AuthRepository.unlockWithBackupPassphrase(context, "correct passphrase"))
        }
        assertFalse(AuthRepository.needsBackupUnlock(context))
        // An equal public key shows that the restored pair is the one made at signup, not a newly
        // generated one.
        assertEquals(publicKey, BradeniaCrypto.ensureIdentityKeyPair().public)
    }
}

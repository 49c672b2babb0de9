/*
 * Tests editing the profile, buying a plan and managing devices, for an account set up directly
 * through the server's dispatch calls. setUp runs the server's signup sequence: captcha, code
 * request, code check bound to this phone's device id, username with the local public key, and
 * device registration. It then saves the final token as the app's session, so every test starts
 * signed in as lena on a registered phone. Checkout.paymentAnswer decides whether a purchase is
 * paid. It is cleared before and after each test so that a paying answer never carries over into
 * another test.
 */
package space.bradenia.app.accounts

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.razorpay.Checkout
import com.razorpay.PaymentData
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import space.bradenia.app.MainActivity
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.crypto.IdentityKeyStore
import space.bradenia.app.data.DeviceRepository
import space.bradenia.app.data.ProfileRepository
import space.bradenia.app.data.ProfileResult
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.SimpleResult
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServer
import stubserver.StubServerHarness

/** Issue 9: edit profile, plans and payment, devices. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        BradeniaCrypto.init(context)
        SessionManager.clear(context)
        IdentityKeyStore.clear(context)
        Checkout.paymentAnswer = null
        server = StubServerHarness.start(context)
        // An account with a username, signed in on this phone.
        val captchaToken = server.dispatch("getCaptcha", JSONObject(), null).getString("captchaToken")
        server.dispatch("signupRequestCode", JSONObject().put("name", "Lena").put("email", "lena@example.org")
            .put("password", "long enough").put("country", "DE").put("captchaToken", captchaToken)
            .put("captchaAnswer", server.state.captchas.getValue(captchaToken).first), null)
        // The same id is used to verify the code and to register the device, so the device list
        // later shows this phone under it.
        val deviceId = SessionManager.getOrCreateDeviceId(context)
        val pending = server.dispatch("signupVerifyCode", JSONObject().put("email", "lena@example.org")
            .put("otp", server.state.lastCodeFor("lena@example.org")).put("deviceId", deviceId), null).getString("token")
        val publicKey = JSONObject(BradeniaCrypto.publicKeyToJwk(BradeniaCrypto.ensureIdentityKeyPair().public)).toString()
        // wrappedKey is a fixed string, so no real key backup exists for this account and none of
        // these tests unlocks one.
        val token = server.dispatch("createUsername", JSONObject().put("username", "lena").put("publicKeyJwk", publicKey)
            .put("wrappedKey", "wrapped").put("discoverable", false), pending).getString("token")
        server.dispatch("registerDevice", JSONObject().put("deviceId", deviceId).put("label", "This phone"), token)
        SessionManager.saveSession(context, token, "lena", "lena@example.org")
    }

    /**
     * Set only by the purchase test; tearDown closes it if an activity was built.
     */
    private var opened: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        opened?.close()
        Checkout.paymentAnswer = null
        StubServerHarness.stop(context)
    }

    /**
     * Reads the profile back from the server; a Failure result makes the cast throw, which fails
     * the test.
     */
    private fun ownProfile() = runBlocking { (ProfileRepository.getProfile(context) as ProfileResult.Success).profile }

    @Test
    fun aNewDisplayNameShowsAfterReload() {
        runBlocking { assertEquals(SimpleResult.Success, ProfileRepository.setDisplayName(context, "Lena K")) }
        assertEquals("Lena K", ownProfile().displayName)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoTooBigToSendIsRefused() {
        // Random bytes are no image: nothing can be made small enough from them.
        val big = ByteArray(400_000).also { java.util.Random(7).nextBytes(it) }
        // The repository answers invalid_size, and the following profile read shows that no photo
        // URL was stored.
        val result = runBlocking { ProfileRepository.uploadAvatarPhoto(context, big, "image/jpeg") }
        assertEquals(ProfileResult.Failure("invalid_size"), result)
        assertEquals(null, ownProfile().avatarPhotoUrl)
    }

    /** Starts a purchase through MainActivity and waits for its answer. */
    private fun purchase(activity: MainActivity): Pair<Boolean, String> {
        // Filled by the purchase callback. The loop below idles the main looper every 10 ms so
        // that posted work can run, and gives up after 10 seconds, at which point answer!! throws.
        var answer: Pair<Boolean, String>? = null
        // paid449 is the plan id that the tier is later compared with.
        activity.startPurchase("paid449", SessionManager.getToken(context)!!) { ok, message -> answer = ok to message }
        val until = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer!!
    }

    @Test
    fun aPlanIsBoughtOnlyWhenThePaymentIsMade() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened = it }.get()

        // The billing stand-in answers unpaid: the tier stays.
        assertEquals(false to "payment_cancelled", purchase(activity))
        // free is the tier this account has before any purchase.
        assertEquals("free", ownProfile().tier)

        // This test pays the order: the server verifies it and upgrades the account.
        Checkout.paymentAnswer = { orderId ->
            server.state.markOrderPaid(orderId)
            PaymentData(orderId = orderId, paymentId = "pay_test", signature = "signed")
        }
        // markOrderPaid runs inside the answer, before the app asks the server to verify the
        // order, so the server finds the order paid and raises the tier.
        assertTrue(purchase(activity).first)
        assertEquals("paid449", ownProfile().tier)
    }

    @Test
    fun aRevokedDeviceLosesItsSession() {
        // The same account signs in on a second phone.
        server.dispatch("requestOtp", JSONObject().put("email", "lena@example.org"), null)
        // Verifying the code with a different device id opens a second session for the same
        // account.
        val other = server.dispatch("verifyOtp", JSONObject().put("email", "lena@example.org")
            .put("otp", server.state.lastCodeFor("lena@example.org")).put("deviceId", "android-other"), null)
        val otherToken = other.getString("token")
        server.dispatch("registerDevice", JSONObject().put("deviceId", "android-other").put("label", "Other phone"), otherToken)

        val devices = runBlocking { DeviceRepository.getDevices(context) }
        // Both sessions appear, one under this phone's id and one under android-other.
        assertEquals(setOf(SessionManager.getOrCreateDeviceId(context), "android-other"), devices.map { it.deviceId }.toSet())

        assertTrue(runBlocking { DeviceRepository.revokeDevice(context, "android-other") })
        assertEquals(listOf(SessionManager.getOrCreateDeviceId(context)), runBlocking { DeviceRepository.getDevices(context) }.map { it.deviceId })
        // After revocation, only this phone is listed and the other phone's token is rejected with
        // auth_invalid.
        assertEquals("auth_invalid", server.dispatch("whoAmI", JSONObject(), otherToken).getString("error"))
        // Revoking an id that is no longer listed returns false.
        assertFalse(runBlocking { DeviceRepository.revokeDevice(context, "android-other") })
    }
}

package stubserver

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.network.ApiClient

/** The account rules of the stand-in server, over ApiClient as the app sends them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class SessionActionsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var server: StubServer

    @Before fun setUp() { server = StubServerHarness.start(context) }
    @After fun tearDown() = StubServerHarness.stop(context)

    private suspend fun requestSignupCode(email: String): JSONObject {
        val captcha = ApiClient.call("getCaptcha")
        val (a, b) = Regex("(\\d+) \\+ (\\d+)").find(captcha.getString("question"))!!.destructured
        return ApiClient.call("signupRequestCode", mapOf(
            "name" to "Asha", "email" to email, "password" to "longpassword", "country" to "IN",
            "captchaToken" to captcha.getString("captchaToken"),
            "captchaAnswer" to (a.toInt() + b.toInt()).toString(),
        ))
    }

    @Test fun signupNeedsTheRightCaptchaAndTheMailedCodeBeforeItExpires() = runBlocking {
        val captcha = ApiClient.call("getCaptcha")
        val wrongCaptcha = ApiClient.call("signupRequestCode", mapOf(
            "name" to "Asha", "email" to "asha@example.com", "password" to "longpassword",
            "country" to "IN", "captchaToken" to captcha.getString("captchaToken"), "captchaAnswer" to "-1",
        ))
        assertEquals("captcha_failed", wrongCaptcha.optString("error"))

        assertTrue(requestSignupCode("Asha@Example.com").optBoolean("ok"))
        val code = server.state.lastCodeFor("asha@example.com")!!
        val wrong = if (code == "000000") "111111" else "000000"
        val refused = ApiClient.call("signupVerifyCode", mapOf("email" to "asha@example.com", "otp" to wrong, "deviceId" to "d1"))
        assertEquals("invalid_or_expired_code", refused.optString("error"))
        val signedUp = ApiClient.call("signupVerifyCode", mapOf("email" to "asha@example.com", "otp" to code, "deviceId" to "d1"))
        assertTrue(signedUp.optBoolean("ok"))
        assertTrue(signedUp.getBoolean("needsUsername"))

        // A login code stops working 10 minutes after it was mailed.
        assertTrue(ApiClient.call("requestOtp", mapOf("email" to "asha@example.com")).optBoolean("ok"))
        val loginCode = server.state.lastCodeFor("asha@example.com")!!
        val later = System.currentTimeMillis() + 11 * 60 * 1000L
        server.state.clock = { later }
        val expired = ApiClient.call("verifyOtp", mapOf("email" to "asha@example.com", "otp" to loginCode, "deviceId" to "d1"))
        assertEquals("invalid_or_expired_otp", expired.optString("error"))
    }

    @Test fun loginChecksThePasswordAndCreateUsernameReplacesTheToken() = runBlocking {
        requestSignupCode("ravi@example.com")
        val code = server.state.lastCodeFor("ravi@example.com")!!
        ApiClient.call("signupVerifyCode", mapOf("email" to "ravi@example.com", "otp" to code, "deviceId" to "d1"))

        val badLogin = ApiClient.call("login", mapOf("email" to "ravi@example.com", "password" to "nope", "deviceId" to "d2"))
        assertEquals("invalid_credentials", badLogin.optString("error"))
        val login = ApiClient.call("login", mapOf("email" to "ravi@example.com", "password" to "longpassword", "deviceId" to "d2"))
        val token = login.getString("token")

        val jwk = JSONObject().put("kty", "EC").put("crv", "P-256").put("x", "AQ").put("y", "Ag").toString()
        val named = ApiClient.call("createUsername", mapOf(
            "username" to "ravi", "publicKeyJwk" to jwk, "wrappedKey" to "wrapped", "discoverable" to true,
        ), token)
        assertEquals("ravi", named.getString("username"))
        assertEquals("auth_invalid", ApiClient.call("whoAmI", emptyMap(), token).optString("error"))
        assertEquals("ravi", ApiClient.call("whoAmI", emptyMap(), named.getString("token")).getString("username"))
    }
}

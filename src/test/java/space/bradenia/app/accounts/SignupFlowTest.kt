/*
 * Drives the first-run path through MainActivity's screens with Compose UI test calls: three
 * onboarding pages, the notification step, the login screen, the two-part signup form, the mailed
 * code and the username screen. Text fields are found by their index among the nodes that accept
 * text input, so each screen's field order is part of what this test relies on. The captcha answer
 * and the code come from the stub server's state. The test ends by checking that a session is
 * stored and that no backup unlock is pending.
 */
package space.bradenia.app.accounts

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.bradenia.app.MainActivity
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServer
import stubserver.StubServerHarness

/** Issue 5 through MainActivity: onboarding → login → sign up → code → username → chat list. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SignupFlowTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        BradeniaCrypto.init(context)
        SessionManager.clear(context)
        server = StubServerHarness.start(context)
        // The permission is granted in advance, so the Allow notifications step finds it already
        // held.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = StubServerHarness.stop(context)

    /**
     * Polls until some node contains text as a substring; waitUntil throws if 10 seconds pass
     * first.
     */
    private fun AndroidComposeUiTest<*>.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * field counts from 0 among the nodes that accept text input on the current screen, in the
     * order the semantics tree gives them.
     */
    private fun AndroidComposeUiTest<*>.typeInto(field: Int, text: String) =
        onAllNodes(hasSetTextAction())[field].performTextInput(text)

    @Test
    fun aNewUserGoesFromOnboardingThroughSignupToTheChatList() = runAndroidComposeUiTest<MainActivity> {
        // Onboarding on a fresh install; finishing it leads to the login screen.
        repeat(3) { onNodeWithText("Next").performClick() }
        onNodeWithText("Allow notifications").performClick()
        waitForText("Log in to Bradenia")
        // Getting to the login screen must also have stored the onboarding flag that later starts
        // skip.
        assertTrue(context.getSharedPreferences("bradenia_prefs", Context.MODE_PRIVATE).getBoolean("seen_onboarding", false))

        onNodeWithText("New here? Create an account").performClick()
        typeInto(0, "Noor")
        typeInto(1, "noor@example.org")
        onNodeWithText("Continue").performScrollTo().performClick()
        // Answer shows the second part of the form, whose three fields are the password, the
        // country and the captcha answer.
        waitForText("Answer")
        typeInto(0, "a long password")
        typeInto(1, "IN")
        // single() fails unless exactly one captcha has been issued, which is what this flow
        // expects.
        typeInto(2, server.state.captchas.values.single().first)
        onNodeWithText("Create account").performScrollTo().performClick()

        waitForText("We sent a 6-digit code to noor@example.org")
        typeInto(0, server.state.lastCodeFor("noor@example.org")!!)
        onNodeWithText("Verify").performClick()

        waitForText("Choose your username")
        typeInto(0, "noor")
        typeInto(1, "my backup words")
        onNodeWithText("Continue").performScrollTo().performClick()
        // The flow counts as done when the username screen disappears; this wait allows 20
        // seconds, twice waitForText's limit.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Choose your username").fetchSemanticsNodes().isEmpty() }

        assertTrue(SessionManager.isLoggedIn(context))
        assertFalse(AuthRepository.needsBackupUnlock(context))
    }
}

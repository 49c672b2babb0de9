/*
 * Drives MainActivity under Robolectric for three jobs it handles at start or when left: an intent
 * extra that opens a utility tool, the app lock overlay, and the power isolation lock. Every test
 * starts from the state signIn prepares: a running stub server, onboarding marked as seen, a saved
 * session, an identity key pair, and the device reported as on AC power. Each activity a test
 * builds is added to opened, so tearDown can close it before the stub server stops.
 */
package space.bradenia.app

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.SessionManager
import space.bradenia.app.security.AppLockManager
import space.bradenia.app.security.PowerIsolationLock
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServerHarness

/** MainActivity's tool jobs: the utility push, the app lock and the power isolation lock. */
@RunWith(RobolectricTestRunner::class)
class MainActivityToolsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<BradeniaApplication>()

    @Before
    fun signIn() {
        SoftwareKeyStoreProvider.install()
        StubServerHarness.start(context)
        // commit writes synchronously, so the seen_onboarding flag is in place before any activity
        // is built.
        context.getSharedPreferences("bradenia_prefs", Context.MODE_PRIVATE).edit().putBoolean("seen_onboarding", true).commit()
        SessionManager.saveSession(context, "session-token", "asha", "asha@example.com")
        BradeniaCrypto.ensureIdentityKeyPair()
        // Every test starts on mains power, so the power lock test can switch to battery and back
        // just by sending new broadcasts.
        plugged(BatteryManager.BATTERY_PLUGGED_AC)
    }

    /**
     * Holds every controller the tests build, so tearDown can close all of them, including any
     * that a failed assertion left open.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        opened.forEach { it.close() }
        StubServerHarness.stop(context)
    }

    /**
     * Sends a new sticky ACTION_BATTERY_CHANGED that replaces the last one; an EXTRA_PLUGGED of 0
     * means no power source, and any BATTERY_PLUGGED_* value means one is attached.
     */
    private fun plugged(how: Int) {
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, how))
    }

    @Test
    fun utilityPushOpensItsTool() {
        val intent = Intent(context, MainActivity::class.java).putExtra("open_utility_tool", "compass")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it }
        compose.waitForIdle()
        compose.onNodeWithText("a compass isn't possible in hardware", substring = true).assertExists()
    }

    @Test
    fun lockEngagesOnLeavingAndTheOverlayOpensOnTheDevicesApproval() {
        AppLockManager.setEnabled(context, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }
        compose.waitForIdle()
        compose.onNodeWithText("Bradenia is locked").assertDoesNotExist()

        // userLeaving simulates the user leaving the app, for example with Home; the lock overlay
        // must appear after it.
        controller.userLeaving()
        compose.waitForIdle()
        compose.onNodeWithText("Bradenia is locked").assertExists()

        // Approves the BiometricPrompt that the overlay opened, and the overlay must then go away.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        compose.onNodeWithText("Bradenia is locked").assertDoesNotExist()
        // Turned back off so that the next test starts with the app lock disabled.
        AppLockManager.setEnabled(context, false)
    }

    @Test
    fun powerLockRefusesLaunchOnBatteryAndAllowsItOnPower() {
        PowerIsolationLock.setEnabled(context, true)
        plugged(0)
        // With nothing plugged in, setup must end with the activity finishing; once the device is
        // on USB power, a second launch must stay open.
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get().isFinishing)
        plugged(BatteryManager.BATTERY_PLUGGED_USB)
        assertFalse(Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get().isFinishing)
        PowerIsolationLock.setEnabled(context, false)
    }
}

/*
 * Drives AppLockManager through its on/off switch, its suppression window for outside screens the
 * app opens, and a failed biometric prompt, checking isLocked after each step. The activity is a
 * plain FragmentActivity that Robolectric sets up. The test ends by turning the lock switch back
 * off.
 */
package space.bradenia.app.security

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocksTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun appLockFollowsItsSwitchAndOutsideScreensAndStaysOnARefusal() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Starts from the unlocked state, so each later check of isLocked shows the effect of only
        // the step before it.
        AppLockManager.unlock()
        AppLockManager.lockNow(activity)
        assertFalse("off: leaving does not lock", AppLockManager.isLocked.value)

        AppLockManager.setEnabled(context, true)
        // A window of 60 000 ms covers the lockNow that follows; the 0L call below removes it, so
        // the next lockNow locks.
        AppLockManager.suppressForExternalIntent(60_000L)
        AppLockManager.lockNow(activity)
        assertFalse("an outside screen the app opened does not lock", AppLockManager.isLocked.value)
        AppLockManager.suppressForExternalIntent(0L)
        AppLockManager.lockNow(activity)
        assertTrue(AppLockManager.isLocked.value)

        val errors = mutableListOf<String>()
        AppLockManager.prompt(activity, { AppLockManager.unlock() }) { errors += it }
        // Ends the shown prompt with an error; idling the main looper delivers the error callback,
        // which appends the message to errors.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Cancelled"), errors)
        assertTrue(AppLockManager.isLocked.value)
        AppLockManager.setEnabled(context, false)
    }
}

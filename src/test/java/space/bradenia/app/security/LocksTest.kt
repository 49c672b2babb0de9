package space.bradenia.app.security

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocksTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun plugged(how: Int) {
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, how))
    }

    @Test
    fun powerLockRefusesLaunchOnBatteryOnlyWhenOn() {
        plugged(0)
        assertTrue(PowerIsolationLock.allowsLaunch(context))
        PowerIsolationLock.setEnabled(context, true)
        assertFalse(PowerIsolationLock.allowsLaunch(context))
        plugged(BatteryManager.BATTERY_PLUGGED_USB)
        assertTrue(PowerIsolationLock.allowsLaunch(context))
        plugged(BatteryManager.BATTERY_PLUGGED_AC)
        assertTrue(PowerIsolationLock.allowsLaunch(context))
    }

    @Test
    fun appLockEngagesOnLeavingAndOpensOnTheDevicesApproval() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        AppLockManager.unlock()
        AppLockManager.lockNow(activity)
        assertFalse("off: leaving does not lock", AppLockManager.isLocked.value)

        AppLockManager.setEnabled(context, true)
        AppLockManager.suppressForExternalIntent(60_000L)
        AppLockManager.lockNow(activity)
        assertFalse("an outside screen the app opened does not lock", AppLockManager.isLocked.value)
        AppLockManager.suppressForExternalIntent(0L)
        AppLockManager.lockNow(activity)
        assertTrue(AppLockManager.isLocked.value)

        val errors = mutableListOf<String>()
        AppLockManager.prompt(activity, { AppLockManager.unlock() }) { errors += it }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Cancelled"), errors)
        assertTrue(AppLockManager.isLocked.value)

        AppLockManager.prompt(activity, { AppLockManager.unlock() }) { errors += it }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertFalse(AppLockManager.isLocked.value)
    }
}

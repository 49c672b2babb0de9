package space.bradenia.app.security

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App lock: once enabled, the app locks when the user leaves it ([lockNow] from
 * onUserLeaveHint) and opens again only after the platform's biometric or device-credential
 * prompt ([prompt]). Leaving for an outside screen the app started itself (payment checkout,
 * share sheet) does not lock while [suppressForExternalIntent] is in force.
 */
object AppLockManager {
    private const val PREFS = "bradenia_app_lock"
    private const val KEY_ENABLED = "enabled"
    private const val DEFAULT_SUPPRESS_MS = 60_000L

    /**
     * Starts unlocked in every new process; the lock state itself is never stored.
     */
    private val locked = MutableStateFlow(false)
    val isLocked: StateFlow<Boolean> = locked

    /**
     * False until [isEnabled] or [setEnabled] runs.
     */
    private val enabled = MutableStateFlow(false)
    val enabledFlow: StateFlow<Boolean> = enabled

    @Volatile
    private var suppressUntilMs = 0L

    /** Reads the stored switch; [enabledFlow] follows it. */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)
            .also { enabled.value = it }

    fun setEnabled(context: Context, on: Boolean) {
        // apply() writes in the background; the flow changes at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply()
        enabled.value = on
        // Turning the lock off also lifts a current lock, so the screen doesn't stay locked.
        if (!on) locked.value = false
    }

    /** Locks now, when the lock is on and no outside screen of the app's own is showing. */
    fun lockNow(context: Context) {
        // Reads the preference on each call, which also keeps [enabledFlow] in step.
        if (!isEnabled(context)) return
        // Leaving inside the window set by [suppressForExternalIntent] does not lock.
        if (System.currentTimeMillis() < suppressUntilMs) return
        locked.value = true
    }

    fun unlock() {
        locked.value = false
    }

    /** Keeps the next [durationMs] of leaving the app (to a screen it started) from locking it. */
    fun suppressForExternalIntent(durationMs: Long = DEFAULT_SUPPRESS_MS) {
        // Replaces any earlier window rather than extending it.
        suppressUntilMs = System.currentTimeMillis() + durationMs
    }

    /**
     * Shows the system's biometric / screen-lock prompt. [onUnlocked] runs after the device
     * approves (the caller unlocks); [onError] gets the system's message when it refuses or the
     * user cancels.
     */
    fun prompt(activity: FragmentActivity, onUnlocked: () -> Unit, onError: (String) -> Unit) {
        // The callbacks run on the main thread.
        val executor = activity.mainExecutor
        val builder = BiometricPrompt.Builder(activity)
            .setTitle("Unlock Bradenia")
            .setSubtitle("Confirm it's you")
        // From API 30, strong biometrics or the device PIN, pattern or password. Earlier versions
        // use the deprecated switch allowing the screen-lock fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
        } else {
            @Suppress("DEPRECATION")
            builder.setDeviceCredentialAllowed(true)
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // Does not unlock by itself; the caller calls [unlock].
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                onUnlocked()
            }

            // A single failed attempt (onAuthenticationFailed) keeps the prompt open; only a final
            // error or cancel arrives here.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                onError(errString?.toString() ?: "Authentication error $errorCode")
            }
        }
        try {
            // The CancellationSignal is not kept, so nothing here can dismiss the prompt.
            builder.build().authenticate(CancellationSignal(), executor, callback)
        } catch (e: Exception) {
            // An exception while building or showing the prompt also goes to [onError].
            onError(e.message ?: "Unlock prompt unavailable")
        }
    }
}

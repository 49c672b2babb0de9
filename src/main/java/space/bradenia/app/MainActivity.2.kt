package space.bradenia.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.security.AppLockManager

// Screen shown after login: the backup key unlock first if it is still needed.
private fun Context.postLoginScreen(): Screen =
    if (AuthRepository.needsBackupUnlock(this)) Screen.UnlockKey else Screen.ChatList

// Where Back leads from the current screen. Returns null on root screens.
private fun backDestinationFor(s: Screen, ctx: Context): Screen? = when (s) {
    is Screen.Signup -> Screen.Login
    is Screen.OtpVerify -> Screen.Login
    is Screen.GroupInvites -> Screen.ChatList
    is Screen.JoinGroup -> Screen.ChatList
    is Screen.GroupAdmin -> Screen.Chat(s.groupId, true)
    is Screen.CallHistory -> Screen.Chat(s.peerUsername)
    is Screen.People -> Screen.ChatList
    is Screen.Friends -> Screen.ChatList
    is Screen.Chat -> Screen.ChatList
    is Screen.ConversationInfo -> Screen.Chat(s.peerUsername)
    is Screen.KeyVerification -> Screen.ConversationInfo(s.peerUsername)
    is Screen.Settings -> Screen.ChatList
    is Screen.DeviceManagement -> Screen.Settings()
    is Screen.EditProfile -> Screen.Settings()
    is Screen.Plans -> Screen.Settings()
    is Screen.MyData -> Screen.Settings()
    is Screen.DeviceTransfer -> ctx.postLoginScreen().takeIf { it is Screen.UnlockKey } ?: Screen.Settings()
    is Screen.Utilities -> Screen.Settings()
    is Screen.InternetSecurity -> Screen.Utilities
    is Screen.PowerIsolation -> Screen.Utilities
    is Screen.CombinedTactical -> Screen.Utilities
    is Screen.PrabhLab -> Screen.Settings()
    // Tools listed under Utilities go back there.
    is Screen.Compass, is Screen.LocationTool, is Screen.SteganographyTool,
    is Screen.Barometer, is Screen.SpeedTracker, is Screen.MeasureTool,
    is Screen.EmfDetector, is Screen.AcousticDetector,
    is Screen.ExifStripperTool -> Screen.Utilities
    is Screen.CreateGroup -> Screen.ChatList
    is Screen.GroupKeySetup -> Screen.Chat(s.groupId, true)
    is Screen.MediaPicker -> Screen.Chat(s.peerUsername)
    // Root screens have no back destination.
    else -> null
}

@Composable
private fun LockOverlay(activity: FragmentActivity, onUnlocked: () -> Unit) {
    var error by remember { mutableStateOf<String?>(null) }
    // Runs the prompt once, when the overlay first enters composition; the Unit key stops a
    // recomposition from prompting again.
    LaunchedEffect(Unit) {
        // Failures are kept in error for the overlay to show. onUnlocked goes straight through, so
        // dismissing the overlay is the caller's job.
        AppLockManager.prompt(activity, onUnlocked) { error = it }
    }
    // Covers the whole screen with an opaque background, so nothing beneath shows while locked.
    Box(Modifier.fillMaxSize().background(Color(0xFF1C1A16)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Bradenia is locked", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // The extra spacer is inside let, so the gap below the title stays 8dp when there is
            // no error.
            error?.let { Text(it, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(16.dp)) }
            // Clears the old error before prompting again, so a stale message isn't shown while
            // the new prompt is up.
            Button(onClick = { error = null; AppLockManager.prompt(activity, onUnlocked) { error = it } }) { Text("Unlock") }
        }
    }
}

/**
 * Defaults to false, so a fresh install, or one with cleared prefs, counts as not yet onboarded.
 */
private fun Context.hasSeenOnboarding(): Boolean =
    getSharedPreferences("bradenia_prefs", Context.MODE_PRIVATE).getBoolean("seen_onboarding", false)

/**
 * apply() writes to disk asynchronously, but later reads in this process already see true.
 */
private fun Context.markOnboardingSeen() =
    getSharedPreferences("bradenia_prefs", Context.MODE_PRIVATE).edit().putBoolean("seen_onboarding", true).apply()

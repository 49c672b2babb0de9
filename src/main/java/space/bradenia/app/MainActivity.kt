/*
 * Runs the app's main activity. Launch and new intents become pending deep links, and start-up may
 * hand off an incoming call and applies window flags. It also checks the power isolation lock,
 * then builds a Compose tree that picks the first screen, wires Back, polls a signed-in session
 * and swaps in a lock overlay. parseDeepLink fills the observable pendingDeepLink, which a
 * LaunchedEffect consumes once the user is logged in and then clears. Call and payment flows hold
 * their request in private pending fields across an asynchronous permission prompt or checkout,
 * and each result path reads those fields and clears them.
 */
package space.bradenia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import kotlinx.coroutines.launch
import space.bradenia.app.calling.CallScreenActivity
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupKeyAutoRotator
import space.bradenia.app.data.GroupRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import space.bradenia.app.notifications.FcmTokenSync
import space.bradenia.app.notifications.NotificationChannels
import space.bradenia.app.payments.PaymentManager
import space.bradenia.app.ui.theme.BradeniaTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import space.bradenia.app.security.AppLockManager

/**
 * Implements PaymentResultWithDataListener so checkout results arrive on onPaymentSuccess and
 * onPaymentError of this instance.
 */
class MainActivity : FragmentActivity(), PaymentResultWithDataListener {

    /**
     * Compose state, so setting it from onNewIntent recomposes the content and restarts the
     * deep-link effect keyed on it; null means there is nothing to handle.
     */
    var pendingDeepLink by mutableStateOf<PendingDeepLink?>(null)

    /**
     * Each case carries the single string its screen change needs: a username, an invite code, a
     * group id or a utility tool id.
     */
    sealed class PendingDeepLink {
        data class OpenChat(val username: String) : PendingDeepLink()
        data class JoinGroupCode(val code: String) : PendingDeepLink()
        data class OpenGroup(val groupId: String) : PendingDeepLink()
        data class OpenUtility(val toolId: String) : PendingDeepLink()
    }

    /**
     * Checks sources in a fixed order and returns the first hit: the utility tool extra, then the
     * conversation extra, then the group extra, then the URI path, then the custom scheme. For
     * example, an intent with both open_conversation_with and open_group_id yields OpenChat. It
     * returns null when there is no intent, no matching extra and no data URI.
     */
    internal fun parseDeepLink(intent: Intent?): PendingDeepLink? {
        intent?.getStringExtra("open_utility_tool")?.let { return PendingDeepLink.OpenUtility(it) }
        intent?.getStringExtra("open_conversation_with")?.let { return PendingDeepLink.OpenChat(it) }
        intent?.getStringExtra("open_group_id")?.let { return PendingDeepLink.OpenGroup(it) }
        val data = intent?.data ?: return null
        // A URI without a path becomes the empty string, which matches no /chat branch and falls
        // through to the scheme check.
        val path = data.path.orEmpty()
        // startsWith("/chat") alone already covers both exact comparisons, so any path beginning
        // /chat, such as /chatroom, enters here.
        if (path == "/chat" || path == "/chat/" || path.startsWith("/chat")) {
            // A non-blank u is tried before a code: /chat?u=alice&code=X opens the chat with
            // alice.
            data.getQueryParameter("u")?.takeIf { it.isNotBlank() }?.let { return PendingDeepLink.OpenChat(it) }
            data.getQueryParameter("code")?.takeIf { it.isNotBlank() }?.let { return PendingDeepLink.JoinGroupCode(it) }
            // Reached only when neither query value is non-blank, so these sub-path reads return a
            // present but blank value, e.g. /chat/invite?u= gives OpenChat with an empty username.
            if (path.startsWith("/chat/invite")) {
                data.getQueryParameter("u")?.let { return PendingDeepLink.OpenChat(it) }
            }
            if (path.startsWith("/chat/group")) {
                data.getQueryParameter("code")?.let { return PendingDeepLink.JoinGroupCode(it) }
            }
        }
        // Custom-scheme values are taken without the blank filter, and u is still tried before
        // code.
        if (data.scheme == "bradenia") {
            data.getQueryParameter("u")?.let { return PendingDeepLink.OpenChat(it) }
            data.getQueryParameter("code")?.let { return PendingDeepLink.JoinGroupCode(it) }
        }
        return null
    }

    /**
     * setIntent makes later reads of intent see this one; a link that parses replaces any pending
     * one, while an intent without a link leaves the pending value untouched.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        parseDeepLink(intent)?.let { pendingDeepLink = it }
    }

    /**
     * Holds the peer across the microphone permission prompt; the launcher callback reads and
     * clears it.
     */
    private var pendingCallPeer: String? = null

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires.
     */
    private val audioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val peer = pendingCallPeer
        // Cleared before acting so a denial leaves no peer behind for a later result.
        pendingCallPeer = null
        if (granted && peer != null) {
            CallScreenActivity.launchAsCaller(this, peer)
        }
    }

    /**
     * Only a grant forces a token sync; a denial does nothing, and sync errors are swallowed.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            lifecycleScope.launch {
                try { FcmTokenSync.syncIfNeeded(applicationContext, force = true) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Calls at once when microphone access is already granted. Otherwise it parks the peer and
     * asks, and the call starts from the launcher callback only on a grant. A second request
     * before the answer replaces the parked peer.
     */
    fun startCallWithPermissionCheck(peerUsername: String) {
        val audioGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (audioGranted) {
            CallScreenActivity.launchAsCaller(this, peerUsername)
        } else {
            pendingCallPeer = peerUsername
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // ── Razorpay state ────────────────────────────────────────────────────────
    private var pendingPaymentPlan: String? = null
    /**
     * Set together in startPurchase and cleared together by whichever runs first:
     * onPaymentSuccess, onPaymentError or the order-error callback.
     */
    private var pendingPaymentToken: String? = null
    private var pendingPaymentResult: ((Boolean, String) -> Unit)? = null

    /**
     * Snapshots and clears all three pending fields before verifying, so a repeated callback finds
     * them null and reports payment_state_lost. If the plan, token, payment id or payment data is
     * missing, the callback gets false with payment_state_lost; otherwise the server verification
     * result is passed through.
     */
    override fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?) {
        val plan = pendingPaymentPlan; val token = pendingPaymentToken; val cb = pendingPaymentResult
        pendingPaymentPlan = null; pendingPaymentToken = null; pendingPaymentResult = null
        if (plan != null && token != null && razorpayPaymentId != null && paymentData != null) {
            // A missing order id or signature is sent as an empty string instead of stopping the
            // verification.
            PaymentManager(this, token).verifyPayment(paymentData.orderId ?: "", razorpayPaymentId, paymentData.signature ?: "", plan) { ok, msg -> cb?.invoke(ok, msg) }
        } else cb?.invoke(false, "payment_state_lost")
    }

    /**
     * The error code is not used; the callback gets false with the description, or
     * payment_cancelled when the description is null.
     */
    override fun onPaymentError(code: Int, description: String?, paymentData: PaymentData?) {
        val cb = pendingPaymentResult
        pendingPaymentPlan = null; pendingPaymentToken = null; pendingPaymentResult = null
        cb?.invoke(false, description ?: "payment_cancelled")
    }

    /**
     * Starts the checkout for [plan]: the pending fields above carry the plan, token and callback
     * to onPaymentSuccess / onPaymentError; an order the server refuses answers [onResult] at once.
     */
    fun startPurchase(plan: String, token: String, onResult: (Boolean, String) -> Unit) {
        // Must be set before purchasePlan starts, because checkout reports back through
        // onPaymentSuccess or onPaymentError, which read these fields.
        pendingPaymentPlan = plan; pendingPaymentToken = token; pendingPaymentResult = onResult
        PaymentManager(this, token).purchasePlan(plan) { error ->
            pendingPaymentPlan = null; pendingPaymentToken = null; pendingPaymentResult = null
            onResult(false, error)
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so earlier
     * versions return at once.
     */
    private fun requestNotificationsIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Ask the OS for the highest refresh rate this display supports.
     * Leaves the window unchanged when no mode or rate is reported.
     */
    private fun requestHighestRefreshRate() {
        // Any exception while reading displays or setting attributes is swallowed, leaving
        // start-up unaffected.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // On R and later the display lists full modes, and the one with the top refresh
                // rate is chosen; modes at 60, 90 and 120 Hz give the 120 Hz mode id.
                val best = display?.supportedModes?.maxByOrNull { it.refreshRate }
                if (best != null) {
                    // The change is written back through window.attributes so the window applies
                    // it.
                    val lp = window.attributes
                    lp.preferredDisplayModeId = best.modeId
                    window.attributes = lp
                }
            } else {
                @Suppress("DEPRECATION")
                val best = windowManager.defaultDisplay?.supportedRefreshRates?.maxOrNull()
                if (best != null && best > 0f) {
                    val lp = window.attributes
                    lp.preferredRefreshRate = best
                    window.attributes = lp
                }
            }
        } catch (_: Exception) { /* non-fatal cosmetic perf hint */ }
    }

    /**
     * Runs when the user leaves by Home or a task switch and locks the app at once; lock failures
     * are ignored.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        try { AppLockManager.lockNow(this) } catch (_: Exception) {}
    }

    /**
     * Runs on every start, including each return from the background, not only on first creation.
     */
    override fun onStart() {
        super.onStart()
        try { GroupKeyAutoRotator.requestAutoRotate(applicationContext, null) } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // The system splash screen must be installed before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)
        try {
            // The call id comes from the extra first and the URI query second; the caller name
            // comes from sender first and from second.
            val incomingCallId = this.intent?.getStringExtra("callId") ?: this.intent?.data?.getQueryParameter("callId")
            val sender = this.intent?.getStringExtra("sender") ?: this.intent?.getStringExtra("from")
            // Only the string extras "true" and "1" mark the launch as incoming.
            val isIncoming = this.intent?.getStringExtra("incomingCall") == "true" || this.intent?.getStringExtra("incomingCall") == "1"
            // Forwards only when the launch is marked incoming and the id is non-blank, and the
            // rest of onCreate still runs afterwards; any exception here is swallowed.
            if (isIncoming && !incomingCallId.isNullOrBlank()) {
                val callIntent = Intent(this, space.bradenia.app.calling.IncomingCallActivity::class.java).apply {
                    putExtra("call_id", incomingCallId)
                    putExtra("peer_username", sender ?: "Unknown")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(callIntent)
            }
        } catch (e: Exception) {}
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
        // Request the panel's highest supported refresh rate.
        requestHighestRefreshRate()
        // Channels are created before the permission request and before any screen can post a
        // notification.
        NotificationChannels.createAll(applicationContext)
        requestNotificationsIfNeeded()
        val app = application as BradeniaApplication
        app.database
        // Seeds the pending link from the launch intent; later links arrive through onNewIntent.
        pendingDeepLink = parseDeepLink(this.intent)
        // Sent by the share target when nobody is signed in: the shared content was dropped.
        if (this.intent?.getBooleanExtra("need_profile_for_share", false) == true) {
            android.widget.Toast.makeText(this, "Sign in to share into Bradenia", android.widget.Toast.LENGTH_LONG).show()
        }

        // PowerIsolationLock: refuse to present any UI at all on battery.
        // Finish before setContent/any Compose work ever runs.
        if (!space.bradenia.app.security.PowerIsolationLock.allowsLaunch(this)) {
            android.widget.Toast.makeText(
                this,
                "Power isolation lock is on. Plug into USB/AC power to open Bradenia.",
                android.widget.Toast.LENGTH_LONG
            ).show()
            // Returning here skips setContent, so a refused launch never composes any UI.
            finish()
            return
        }
        setContent {
            val ctx     = LocalContext.current
            val app     = ctx.applicationContext as BradeniaApplication
            // remember keeps one repository instance across recompositions of this content.
            val chatRepo = remember { ChatRepository(ctx, app.database) }
            val scope   = rememberCoroutineScope()

            // The first screen is chosen only once. Onboarding shows until it is marked seen, then
            // a stored session goes to the post-login screen, then a pending username goes to
            // CreateUsername; otherwise Login.
            val screen = remember {
                mutableStateOf<Screen>(
                    when {
                        !ctx.hasSeenOnboarding()        -> Screen.Onboarding
                        SessionManager.isLoggedIn(ctx)      -> ctx.postLoginScreen()
                        SessionManager.hasPendingUsername(ctx)   -> Screen.CreateUsername
                        else                                -> Screen.Login
                    }
                )
            }

            // ── Back buttons ─────────────────────────────────────────────────
            // System back goes to the screen backDestinationFor() maps the
            // current one to; disabled where it maps to nothing.
            val backTarget = backDestinationFor(screen.value, ctx)
            BackHandler(enabled = backTarget != null) { backTarget?.let { screen.value = it } }

            // ── Double-back-to-exit on the home/main screen ──────────────────
            // Only active on ChatList — every other screen keeps the
            // single-back → previous-screen behaviour above. A second back
            // press within 2 seconds finishes the activity; otherwise a
            // brief "Press back again to exit" toast is shown.
            var lastBackPressAt by remember { mutableStateOf(0L) }
            // ChatList falls to the else branch of backDestinationFor, so the handler above is
            // disabled here and this one alone takes Back.
            BackHandler(enabled = screen.value is Screen.ChatList) {
                val now = System.currentTimeMillis()
                // For example, presses at 10,000 and 11,500 ms are 1,500 ms apart, under 2,000, so
                // the second press finishes. A first press compares with 0 and so only shows the
                // toast.
                if (now - lastBackPressAt < 2000L) {
                    this@MainActivity.finish()
                } else {
                    lastBackPressAt = now
                    android.widget.Toast.makeText(ctx, "Press back again to exit", android.widget.Toast.LENGTH_SHORT).show()
                }
            }

            // App lock state
            val isLocked by AppLockManager.isLocked.collectAsState()
            val appLockEnabled by AppLockManager.enabledFlow.collectAsState()

            // ── Session state ────────────────────────────────────────────────
            val isLoggedIn = SessionManager.isLoggedIn(ctx) && !AuthRepository.needsBackupUnlock(ctx)

            // A session still waiting for backup unlock counts as logged out here, so the sync,
            // polling, deep links and lock overlay all wait until it is unlocked. The sync is
            // forced each time the effect starts with isLoggedIn true.
            LaunchedEffect(isLoggedIn) {
                if (isLoggedIn) {
                    FcmTokenSync.syncIfNeeded(ctx, force = true)
                }
            }

            // Calls whoAmI once a minute while logged in.
            LaunchedEffect(isLoggedIn) {
                // Keyed on isLoggedIn, so logging out cancels this loop and logging in starts a
                // new one. A failed call is swallowed and the one-minute delay still applies,
                // while cancellation at the delay ends the loop.
                if (!isLoggedIn) return@LaunchedEffect
                while (true) {
                    try {
                        val t = SessionManager.getToken(ctx)
                        if (t != null) ApiClient.call("whoAmI", emptyMap(), t)
                    } catch (_: Exception) {}
                    kotlinx.coroutines.delay(60_000L)
                }
            }

            // Read into a key so a new link restarts the effect, cancelling any join still
            // running.
            val deepLinkSnapshot = pendingDeepLink
            LaunchedEffect(deepLinkSnapshot, isLoggedIn) {
                // Reads the live property, not the key. While logged out it returns early and
                // keeps the link, so the link is handled once login flips isLoggedIn.
                val deep = pendingDeepLink ?: return@LaunchedEffect
                if (!isLoggedIn) return@LaunchedEffect
                when (deep) {
                    is PendingDeepLink.OpenChat -> {
                        screen.value = Screen.Chat(deep.username)
                    }
                    is PendingDeepLink.JoinGroupCode -> {
                        runCatching {
                            // A join that returns no group id leaves the screen unchanged, though
                            // the link is still cleared.
                            val res = GroupRepository.joinGroup(this@MainActivity, deep.code)
                            if (res.groupId != null) screen.value = Screen.Chat(res.groupId, true)
                        }.onFailure {
                            // A failed join is told; a cancelled one (a newer link) is not.
                            if (it !is kotlinx.coroutines.CancellationException) {
                                android.widget.Toast.makeText(ctx, "Couldn't join the group (${it.message})", android.widget.Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    is PendingDeepLink.OpenGroup -> {
                        screen.value = Screen.Chat(deep.groupId, true)
                    }
                    is PendingDeepLink.OpenUtility -> {
                        // A utility push jumps straight to its tool.
                        UtilityAccess.tools.find { it.id == deep.toolId }?.let {
                            UtilityToolsRegistry.activeTool = it
                            screen.value = Screen.SendMenu
                        }
                    }
                }
                // Setting null changes the key, which restarts the effect, and it then returns at
                // the null check.
                pendingDeepLink = null
            }

            BradeniaTheme {
                // The overlay needs all three flags, so a locked state while signed out still
                // shows the main content.
                if (isLocked && appLockEnabled && isLoggedIn) {
                    LockOverlay(
                        activity = this@MainActivity,
                        onUnlocked = { AppLockManager.unlock() }
                    )
                } else {
                    MainContent(
                        ctx = ctx,
                        isLoggedIn = isLoggedIn,
                        activity = this@MainActivity,
                        screen = screen,
                        scope = scope,
                        chatRepo = chatRepo,
                        isLocked = isLocked,
                        appLockEnabled = appLockEnabled
                    )
                }
            }
        }
    }
}

// Screen shown after login: the backup key unlock first if it is still needed.
internal fun Context.postLoginScreen(): Screen =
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

/**
 * Prompts once when the overlay first composes, and again on each Unlock tap after clearing the
 * last error. Error text from the prompt shows under the title. The overlay stays until the caller
 * stops composing it after onUnlocked runs.
 */
@Composable
private fun LockOverlay(activity: FragmentActivity, onUnlocked: () -> Unit) {
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        AppLockManager.prompt(activity, onUnlocked) { error = it }
    }
    Box(Modifier.fillMaxSize().background(Color(0xFF1C1A16)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Bradenia is locked", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            error?.let { Text(it, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(16.dp)) }
            Button(onClick = { error = null; AppLockManager.prompt(activity, onUnlocked) { error = it } }) { Text("Unlock") }
        }
    }
}

/**
 * Reads the same preferences file and key that markOnboardingSeen writes; until it is written, the
 * first screen is Onboarding.
 */
private fun Context.hasSeenOnboarding(): Boolean =
    getSharedPreferences("bradenia_prefs", Context.MODE_PRIVATE).getBoolean("seen_onboarding", false)

/**
 * apply() writes in the background and returns nothing, so a read straight after can still see the
 * old value only if the process dies first.
 */
internal fun Context.markOnboardingSeen() =
    getSharedPreferences("bradenia_prefs", Context.MODE_PRIVATE).edit().putBoolean("seen_onboarding", true).apply()

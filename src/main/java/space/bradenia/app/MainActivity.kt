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

class MainActivity : FragmentActivity(), PaymentResultWithDataListener {

    var pendingDeepLink by mutableStateOf<PendingDeepLink?>(null)

    sealed class PendingDeepLink {
        data class OpenChat(val username: String) : PendingDeepLink()
        data class JoinGroupCode(val code: String) : PendingDeepLink()
        data class OpenGroup(val groupId: String) : PendingDeepLink()
        data class OpenUtility(val toolId: String) : PendingDeepLink()
    }

    private fun parseDeepLink(intent: Intent?): PendingDeepLink? {
        intent?.getStringExtra("open_utility_tool")?.let { return PendingDeepLink.OpenUtility(it) }
        intent?.getStringExtra("open_conversation_with")?.let { return PendingDeepLink.OpenChat(it) }
        intent?.getStringExtra("open_group_id")?.let { return PendingDeepLink.OpenGroup(it) }
        val data = intent?.data ?: return null
        val path = data.path.orEmpty()
        if (path == "/chat" || path == "/chat/" || path.startsWith("/chat")) {
            data.getQueryParameter("u")?.takeIf { it.isNotBlank() }?.let { return PendingDeepLink.OpenChat(it) }
            data.getQueryParameter("code")?.takeIf { it.isNotBlank() }?.let { return PendingDeepLink.JoinGroupCode(it) }
            if (path.startsWith("/chat/invite")) {
                data.getQueryParameter("u")?.let { return PendingDeepLink.OpenChat(it) }
            }
            if (path.startsWith("/chat/group")) {
                data.getQueryParameter("code")?.let { return PendingDeepLink.JoinGroupCode(it) }
            }
        }
        if (data.scheme == "bradenia") {
            data.getQueryParameter("u")?.let { return PendingDeepLink.OpenChat(it) }
            data.getQueryParameter("code")?.let { return PendingDeepLink.JoinGroupCode(it) }
        }
        return null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        parseDeepLink(intent)?.let { pendingDeepLink = it }
    }

    private var pendingCallPeer: String? = null

    private val audioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val peer = pendingCallPeer
        pendingCallPeer = null
        if (granted && peer != null) {
            CallScreenActivity.launchAsCaller(this, peer)
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            lifecycleScope.launch {
                try { FcmTokenSync.syncIfNeeded(applicationContext, force = true) } catch (_: Exception) {}
            }
        }
    }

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
    private var pendingPaymentToken: String? = null
    private var pendingPaymentResult: ((Boolean, String) -> Unit)? = null

    override fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?) {
        val plan = pendingPaymentPlan; val token = pendingPaymentToken; val cb = pendingPaymentResult
        pendingPaymentPlan = null; pendingPaymentToken = null; pendingPaymentResult = null
        if (plan != null && token != null && razorpayPaymentId != null && paymentData != null) {
            PaymentManager(this, token).verifyPayment(paymentData.orderId ?: "", razorpayPaymentId, paymentData.signature ?: "", plan) { ok, msg -> cb?.invoke(ok, msg) }
        } else cb?.invoke(false, "payment_state_lost")
    }

    override fun onPaymentError(code: Int, description: String?, paymentData: PaymentData?) {
        val cb = pendingPaymentResult
        pendingPaymentPlan = null; pendingPaymentToken = null; pendingPaymentResult = null
        cb?.invoke(false, description ?: "payment_cancelled")
    }

    private fun requestNotificationsIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
        val granted = androidx.core.content.ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Ask the OS for the highest refresh rate this display supports.
     * Leaves the window unchanged when no mode or rate is reported.
     */
    private fun requestHighestRefreshRate() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val best = display?.supportedModes?.maxByOrNull { it.refreshRate }
                if (best != null) {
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

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        try { space.bradenia.app.security.AppLockManager.lockNow(this) } catch (_: Exception) {}
    }

    override fun onStart() {
        super.onStart()
        try { GroupKeyAutoRotator.requestAutoRotate(applicationContext, null) } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // The system splash screen must be installed before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)
        try {
            val incomingCallId = this.intent?.getStringExtra("callId") ?: this.intent?.data?.getQueryParameter("callId")
            val sender = this.intent?.getStringExtra("sender") ?: this.intent?.getStringExtra("from")
            val isIncoming = this.intent?.getStringExtra("incomingCall") == "true" || this.intent?.getStringExtra("incomingCall") == "1"
            if (isIncoming && !incomingCallId.isNullOrBlank()) {
                val uIntent = android.content.Intent(this, space.bradenia.app.calling.IncomingCallActivity::class.java).apply {
                    putExtra("call_id", incomingCallId)
                    putExtra("caller_username", sender ?: "Unknown")
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(uIntent)
            }
        } catch (e: Exception) {}
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
        // Request the panel's highest supported refresh rate.
        requestHighestRefreshRate()
        NotificationChannels.createAll(applicationContext)
        requestNotificationsIfNeeded()
        val app = application as BradeniaApplication
        app.database
        pendingDeepLink = parseDeepLink(this.intent)

        // PowerIsolationLock: refuse to present any UI at all on battery.
        // Finish before setContent/any Compose work ever runs.
        if (!space.bradenia.app.security.PowerIsolationLock.allowsLaunch(this)) {
            android.widget.Toast.makeText(
                this,
                "Power isolation lock is on. Plug into USB/AC power to open Bradenia.",
                android.widget.Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        setContent {
            val ctx     = LocalContext.current
            val app     = ctx.applicationContext as BradeniaApplication
            val chatRepo = remember { ChatRepository(ctx, app.database) }
            val scope   = rememberCoroutineScope()

            val screen = remember {
                mutableStateOf<Screen>(
                    when {
                        !hasSeenOnboarding(ctx)        -> Screen.Onboarding
                        SessionManager.isLoggedIn(ctx)      -> postLoginScreen(ctx)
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
            BackHandler(enabled = screen.value is Screen.ChatList) {
                val now = System.currentTimeMillis()
                if (now - lastBackPressAt < 2000L) {
                    this@MainActivity.finish()
                } else {
                    lastBackPressAt = now
                    android.widget.Toast.makeText(ctx, "Press back again to exit", android.widget.Toast.LENGTH_SHORT).show()
                }
            }

            // App lock state
            val isLocked by space.bradenia.app.security.AppLockManager.isLocked.collectAsState()
            val appLockEnabled by space.bradenia.app.security.AppLockManager.enabledFlow.collectAsState()

            // ── Session state ────────────────────────────────────────────────
            val isLoggedIn = SessionManager.isLoggedIn(ctx) && !AuthRepository.needsBackupUnlock(ctx)

            LaunchedEffect(isLoggedIn) {
                if (isLoggedIn) {
                    FcmTokenSync.syncIfNeeded(ctx, force = true)
                }
            }

            // Calls whoAmI once a minute while logged in.
            LaunchedEffect(isLoggedIn) {
                if (!isLoggedIn) return@LaunchedEffect
                while (true) {
                    try {
                        val t = SessionManager.getToken(ctx)
                        if (t != null) ApiClient.call("whoAmI", emptyMap(), t)
                    } catch (_: Exception) {}
                    kotlinx.coroutines.delay(60_000L)
                }
            }

            val deepLinkSnapshot = pendingDeepLink
            LaunchedEffect(deepLinkSnapshot, isLoggedIn) {
                val deep = pendingDeepLink ?: return@LaunchedEffect
                if (!isLoggedIn) return@LaunchedEffect
                when (deep) {
                    is PendingDeepLink.OpenChat -> {
                        screen.value = Screen.ChatRoom(deep.username)
                    }
                    is PendingDeepLink.JoinGroupCode -> {
                        runCatching {
                            val res = GroupRepository.joinGroup(this@MainActivity, deep.code)
                            if (res.groupId != null) screen.value = Screen.GroupChat(res.groupId)
                        }
                    }
                    is PendingDeepLink.OpenGroup -> {
                        screen.value = Screen.GroupChat(deep.groupId)
                    }
                    is PendingDeepLink.OpenUtility -> {
                        // A utility push jumps straight to its tool.
                        UtilityAccess.tools.find { it.id == deep.toolId }?.let {
                            space.bradenia.app.UtilityToolsRegistry.activeTool = it
                            screen.value = Screen.SendMenu
                        }
                    }
                }
                pendingDeepLink = null
            }

            BradeniaTheme {
                if (isLocked && appLockEnabled && isLoggedIn) {
                    space.bradenia.app.security.LockScreen(
                        onUnlocked = { space.bradenia.app.security.AppLockManager.unlock() }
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

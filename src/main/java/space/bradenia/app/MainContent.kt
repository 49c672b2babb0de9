package space.bradenia.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.calling.CallHistoryScreen
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.ui.BarometerAltitudeScreen
import space.bradenia.app.ui.ChatListScreen
import space.bradenia.app.ui.ChatScreen
import space.bradenia.app.ui.CombinedTacticalScreen
import space.bradenia.app.ui.CompassScreen
import space.bradenia.app.ui.DeviceTransferScreen
import space.bradenia.app.ui.CreateGroupScreen
import space.bradenia.app.ui.ConversationInfoScreen
import space.bradenia.app.ui.CreateUsernameScreen
import space.bradenia.app.ui.DeviceManagementScreen
import space.bradenia.app.ui.EditProfileScreen
import space.bradenia.app.ui.EmfDetectorScreen
import space.bradenia.app.ui.GroupAdminScreen
import space.bradenia.app.ui.GroupChatScreen
import space.bradenia.app.ui.GroupInvitesScreen
import space.bradenia.app.ui.GroupKeySetupScreen
import space.bradenia.app.ui.InternetSecurityScreen
import space.bradenia.app.ui.JoinGroupScreen
import space.bradenia.app.ui.LoginScreen
import space.bradenia.app.ui.KeyVerificationScreen
import space.bradenia.app.ui.MediaPickerScreen
import space.bradenia.app.ui.friendlyMediaSendError
import space.bradenia.app.ui.MyDataScreen
import space.bradenia.app.ui.OnboardingScreen
import space.bradenia.app.ui.OtpPurpose
import space.bradenia.app.ui.OtpScreen
import space.bradenia.app.ui.PeopleScreen
import space.bradenia.app.ui.PeopleTab
import space.bradenia.app.ui.PlansScreen
import space.bradenia.app.ui.SettingsScreen
import space.bradenia.app.ui.SignupScreen
import space.bradenia.app.ui.SpeedTrackerScreen
import space.bradenia.app.ui.SteganographyScreen
import space.bradenia.app.ui.UnlockKeyScreen
import space.bradenia.app.ui.MeasureToolScreen
import space.bradenia.app.ui.PrabhLabScreen
import space.bradenia.app.ui.PowerIsolationScreen
import space.bradenia.app.ui.AcousticDetectorScreen
import space.bradenia.app.ui.ExifStripperScreen
import space.bradenia.app.ui.LocationToolScreen
import space.bradenia.app.ui.UtilitiesScreen

/**
 * Shows the composable of the current [screen] and wires its callbacks to the screens that
 * backDestinationFor() names as its parents and children.
 */
@Composable
fun MainContent(
    ctx: Context,
    isLoggedIn: Boolean,
    activity: MainActivity,
    screen: MutableState<Screen>,
    scope: CoroutineScope,
    chatRepo: ChatRepository,
    isLocked: Boolean,
    appLockEnabled: Boolean,
) {
    when (val s = screen.value) {
        // ── Accounts ─────────────────────────────────────────────────────────
        is Screen.Onboarding -> OnboardingScreen(onFinish = {
            ctx.markOnboardingSeen()
            screen.value = Screen.Login
        })

        is Screen.Login -> LoginScreen(
            onCodeSent = { email -> screen.value = Screen.OtpVerify(email, OtpPurpose.LOGIN) },
            onSignup = { screen.value = Screen.Signup },
        )

        is Screen.Signup -> SignupScreen(
            onSignedUp = { email -> screen.value = Screen.OtpVerify(email, OtpPurpose.SIGNUP) },
            onBack = { screen.value = Screen.Login },
        )

        is Screen.OtpVerify -> OtpScreen(
            email = s.email,
            purpose = s.purpose,
            onVerified = { needsUsername -> screen.value = if (needsUsername) Screen.CreateUsername else ctx.postLoginScreen() },
            onBack = { screen.value = Screen.Login },
        )

        is Screen.CreateUsername -> CreateUsernameScreen(onCreated = { screen.value = ctx.postLoginScreen() })

        is Screen.UnlockKey -> UnlockKeyScreen(
            onUnlocked = { screen.value = Screen.ChatList },
            onLogout = { screen.value = Screen.Login },
            onRestoreFromOldDevice = { screen.value = Screen.DeviceTransfer },
        )

        // ── Settings ─────────────────────────────────────────────────────────
        is Screen.Settings -> SettingsScreen(
            onBack = { screen.value = Screen.ChatList },
            onOpen = { screen.value = it },
            onLogout = { screen.value = Screen.Login },
        )

        is Screen.Plans -> PlansScreen(
            onBack = { screen.value = Screen.Settings() },
            onPurchase = { plan, token, onDone -> activity.startPurchase(plan, token, onDone) },
        )

        is Screen.DeviceManagement -> DeviceManagementScreen(
            onBack = { screen.value = Screen.Settings() },
            // This phone's session is gone: log out as Settings does.
            onThisDeviceRevoked = {
                scope.launch {
                    AuthRepository.logout(ctx)
                    screen.value = Screen.Login
                }
            },
        )

        is Screen.EditProfile -> EditProfileScreen(onBack = { screen.value = Screen.Settings() })

        is Screen.MyData -> MyDataScreen(onBack = { screen.value = Screen.Settings() })

        is Screen.DeviceTransfer -> DeviceTransferScreen(
            token = SessionManager.getToken(ctx).orEmpty(),
            onBack = { screen.value = ctx.postLoginScreen().takeIf { it is Screen.UnlockKey } ?: Screen.Settings() },
        )

        // ── People ───────────────────────────────────────────────────────────
        is Screen.People -> PeopleScreen(
            onOpenChat = { screen.value = Screen.Chat(it) },
            onBack = { screen.value = Screen.ChatList },
            initialTab = s.initialTab,
        )

        is Screen.Friends -> PeopleScreen(
            onOpenChat = { screen.value = Screen.Chat(it) },
            onBack = { screen.value = Screen.ChatList },
            initialTab = PeopleTab.FRIENDS.name,
        )

        // ── Chats ────────────────────────────────────────────────────────────
        is Screen.ChatList -> ChatListScreen(
            onOpenChat = { screen.value = Screen.Chat(it) },
            onOpenGroup = { screen.value = Screen.Chat(it, true) },
            onOpenFriends = { screen.value = Screen.Friends },
            onOpenSettings = { screen.value = Screen.Settings() },
            onOpenPeople = { screen.value = Screen.People() },
            onOpenUtilities = { screen.value = Screen.Utilities },
            onOpenPrabhLab = { screen.value = Screen.PrabhLab },
            onJoinGroup = { screen.value = Screen.JoinGroup() },
            onCreateGroup = { screen.value = Screen.CreateGroup },
            onOpenGroupInvites = { screen.value = Screen.GroupInvites },
        )

        is Screen.Chat if !s.isGroup -> ChatScreen(
            peerUsername = s.peerUsername,
            onBack = { screen.value = Screen.ChatList },
            onOpenInfo = { screen.value = Screen.ConversationInfo(s.peerUsername) },
            onOpenMediaPicker = { screen.value = Screen.MediaPicker(s.peerUsername) },
            onOpenCallHistory = { screen.value = Screen.CallHistory(s.peerUsername) },
            onStartCall = { activity.startCallWithPermissionCheck(s.peerUsername) },
        )

        is Screen.KeyVerification -> KeyVerificationScreen(
            peerUsername = s.peerUsername,
            onBack = { screen.value = Screen.ConversationInfo(s.peerUsername) },
        )

        is Screen.MediaPicker -> MediaPickerScreen(
            peerUsername = s.peerUsername,
            onSendAll = { images, caption ->
                scope.launch {
                    val me = SessionManager.getUsername(ctx)
                    val token = SessionManager.getToken(ctx)
                    if (me != null && token != null) {
                        var refused: String? = null
                        images.forEachIndexed { i, bytes ->
                            val sent = chatRepo.sendMediaMessage(me, s.peerUsername, bytes, "photo_${System.currentTimeMillis()}_$i.jpg", "image/jpeg", token)
                            if (sent is ChatRepository.MediaSendResult.Failure) refused = sent.error
                        }
                        refused?.let { Toast.makeText(ctx, friendlyMediaSendError(it), Toast.LENGTH_LONG).show() }
                        if (caption != null) chatRepo.sendTextMessage(me, s.peerUsername, caption, token)
                    }
                    screen.value = Screen.Chat(s.peerUsername)
                }
            },
            onCancel = { screen.value = Screen.Chat(s.peerUsername) },
        )

        is Screen.ConversationInfo -> ConversationInfoScreen(
            peerUsername = s.peerUsername,
            onBack = { screen.value = Screen.Chat(s.peerUsername) },
            onOpenVerify = { screen.value = Screen.KeyVerification(s.peerUsername) },
            onConversationDeleted = { screen.value = Screen.ChatList },
        )

        // ── Groups ───────────────────────────────────────────────────────────
        is Screen.Chat if s.isGroup -> GroupChatScreen(
            groupId = s.peerUsername,
            onBack = { screen.value = Screen.ChatList },
            onOpenAdmin = { screen.value = Screen.GroupAdmin(s.peerUsername) },
            onOpenKeySetup = { isAdmin -> screen.value = Screen.GroupKeySetup(s.peerUsername, isAdmin) },
        )

        is Screen.JoinGroup -> JoinGroupScreen(
            initialCode = s.initialCode,
            onBack = { screen.value = Screen.ChatList },
            onJoined = { screen.value = Screen.Chat(it, true) },
        )

        is Screen.GroupKeySetup -> GroupKeySetupScreen(
            groupId = s.groupId,
            isAdmin = s.isAdmin,
            onDone = { screen.value = Screen.Chat(s.groupId, true) },
            onBack = { screen.value = Screen.Chat(s.groupId, true) },
        )

        is Screen.CreateGroup -> CreateGroupScreen(
            onBack = { screen.value = Screen.ChatList },
            onCreated = { screen.value = Screen.GroupKeySetup(it, true) },
        )

        is Screen.GroupInvites -> GroupInvitesScreen(
            onBack = { screen.value = Screen.ChatList },
            onJoinedGroup = { screen.value = Screen.Chat(it, true) },
        )

        is Screen.GroupAdmin -> GroupAdminScreen(
            groupId = s.groupId,
            onBack = { screen.value = Screen.Chat(s.groupId, true) },
            onGroupDeleted = { screen.value = Screen.ChatList },
            onOpenKeySetup = { isAdmin -> screen.value = Screen.GroupKeySetup(s.groupId, isAdmin) },
        )

        // ── Utilities ────────────────────────────────────────────────────────
        is Screen.InternetSecurity -> InternetSecurityScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.CombinedTactical -> CombinedTacticalScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.Compass -> CompassScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.Barometer -> BarometerAltitudeScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.SpeedTracker -> SpeedTrackerScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.EmfDetector -> EmfDetectorScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.SteganographyTool -> SteganographyScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.Utilities -> UtilitiesScreen(onBack = { screen.value = Screen.Settings() }, onOpen = { screen.value = it })

        // A utility push jumps straight to its tool.
        is Screen.SendMenu -> LaunchedEffect(Unit) {
            screen.value = UtilityToolsRegistry.activeTool?.screen ?: Screen.Utilities
        }

        is Screen.LocationTool -> LocationToolScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.ExifStripperTool -> ExifStripperScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.MeasureTool -> MeasureToolScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.AcousticDetector -> AcousticDetectorScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.PowerIsolation -> PowerIsolationScreen(onBack = { screen.value = Screen.Utilities })

        is Screen.PrabhLab -> PrabhLabScreen(onBack = { screen.value = Screen.Settings() })

        // ── Calls ────────────────────────────────────────────────────────────
        is Screen.CallHistory -> CallHistoryScreen(
            peerUsername = s.peerUsername,
            onBack = { screen.value = Screen.Chat(s.peerUsername) },
        )

        else -> {}
    }
}

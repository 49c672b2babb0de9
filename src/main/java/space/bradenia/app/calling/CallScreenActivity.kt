/*
 * Runs a one-to-one voice call screen. It reads the peer, the role and an optional call id from
 * the launching intent and asks for microphone access. It starts a foreground service when an id
 * is already known, then hands media setup to CallSetupCoroutine. Compose states created in
 * setContent are passed by reference to the setup, a signaling watcher, a server status poll and
 * the controls; each of these writes the states and the UI recomposes from them. The poll ends the
 * session and closes the screen on a terminal server status, and onDestroy ends the session only
 * when the activity is finishing.
 */
package space.bradenia.app.calling

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import space.bradenia.app.network.RealtimeManager
import space.bradenia.app.network.RealtimeStatus
import space.bradenia.app.ui.theme.BradeniaColors
import space.bradenia.app.ui.theme.BradeniaTheme

/**
 * Hosts the call UI and owns the call session that the poll, the controls and onDestroy reach
 * through the activity reference.
 */
class CallScreenActivity : ComponentActivity() {

    /**
     * Read only with safe calls in this file, so mute, route and end actions do nothing to the
     * call while it is null.
     */
    var session: CallSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask for RECORD_AUDIO if needed; the screen continues either way.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The request does not block; onCreate carries on and the setup runs whether or not
            // access is granted.
            ActivityCompat.requestPermissions(
                this, arrayOf(android.Manifest.permission.RECORD_AUDIO), 9001
            )
        }

        // A missing extra shows as "Unknown" on screen, and its first letter fills the avatar.
        val peer = intent.getStringExtra("peer_username") ?: "Unknown"
        // Without the extra the screen acts as the callee and so needs a call_id, or the check
        // below closes it.
        val isCaller = intent.getBooleanExtra("is_caller", false)
        // Shared by reference with the setup, which writes the id a caller gets from initiateCall.
        val callId = Ref.ObjectRef<String>().apply { element = intent.getStringExtra("call_id") ?: "" }

        // A callee cannot join without a call id, so the screen closes at once; a caller starts
        // with none and gets one from initiateCall.
        if (!isCaller && callId.element.isBlank()) {
            // Returning here keeps setContent from running, so no setup, watcher or poll starts
            // for the closed screen.
            finish()
            return
        }

        // Stop incoming ring as soon as we are actually on this screen.
        RingtonePlayer.stopIncomingRing(this)

        // Promote the call to a foreground service so the call survives if the
        // user backgrounds the app or locks the screen.
        if (callId.element.isNotBlank()) {
            // A caller opened through launchAsCaller has a blank id at this point, so the service
            // is not started here for it.
            CallForegroundService.start(this, peer, callId.element, isCaller)
        }

        setContent {
            // Starts as CONNECTING; the setup, the watcher and the poll move it on, and the timer
            // and UI read it.
            val callState = remember { mutableStateOf(CallState.CONNECTING) }
            // A callee starts as already accepted; only the caller waits for the peer.
            val peerAccepted = remember { mutableStateOf(!isCaller) }
            val muted = remember { mutableStateOf(false) }
            // Counts whole seconds on the call; only the timer effect below increments it.
            val elapsedSec = remember { mutableStateOf(0) }
            val setupError = remember { mutableStateOf<String?>(null) }
            // The initial text depends on isCaller; later changes come from the setup and the session.
            val progressMsg = remember { mutableStateOf(if (isCaller) "Initiating…" else "Connecting…") }
            // Seeded from the incoming id; a caller's id reaches it through the setup.
            val activeCallId = remember { mutableStateOf(callId.element) }
            // 0 = earpiece, 1 = speaker, 2 = bluetooth
            val audioRoute = remember { mutableStateOf(0) }

            // Setup runs once per screen. It writes callId and activeCallId itself, so neither is
            // its key (a changed key would cancel it and start a second setup).
            LaunchedEffect(Unit) {
                // The setup object is built and then invoked with this effect's scope, so leaving
                // the composition cancels the setup with it.
                CallSetupCoroutine(
                    this@CallScreenActivity, isCaller, callId, peer, setupError, progressMsg,
                    activeCallId, peerAccepted, callState
                )(this)
            }

            // Keyed on the state: any change away from CONNECTED cancels the loop. Coming back
            // resumes from the old count, because elapsedSec is never reset. After 65 ticks the
            // screen shows "1:05".
            LaunchedEffect(callState.value) {
                if (callState.value == CallState.CONNECTED) {
                    while (true) {
                        delay(1000)
                        elapsedSec.value += 1
                    }
                }
            }

            // Restarts only when activeCallId changes, so the watcher follows the id the setup
            // swaps in.
            LaunchedEffect(activeCallId.value) {
                // Returns at once while the id is blank and is relaunched with the new id after
                // the setup writes it.
                watchSignaling(activeCallId, callState, setupError, peerAccepted)
            }

            // Keyed on both the active call id and the call state, so every state transition
            // restarts the status poll with the new values.
            LaunchedEffect(activeCallId.value, callState.value) {
                // Each restart begins with a fresh 1.5 s wait, so a quick run of state changes
                // delays the next server check.
                pollCallStatus(this@CallScreenActivity, isCaller, activeCallId, callState, setupError, peerAccepted)
            }

            BradeniaTheme {
                // Receives the state holders themselves, not their values, so the button handlers
                // can write to them.
                CallScreenControls(
                    peer, isCaller, this@CallScreenActivity, callState, peerAccepted, elapsedSec,
                    muted, audioRoute, setupError, progressMsg
                )
            }
        }
    }

    /**
     * The stored intent is replaced, but onCreate has already read its extras, so the running call
     * keeps its original peer and id.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ringback stops on every destroy, including ones that are not finishing.
        RingtonePlayer.stopRingback()
        // endCall and the service stop run only when the activity is really finishing. Rotation
        // does not recreate the screen (the manifest lets it handle that change), so the running
        // call and its session stay with this one.
        if (isFinishing) {
            // The reason passed here is the same one the End button uses.
            session?.endCall("ended")
            // If the call is fully over, stop the foreground notification too.
            try { stopService(Intent(this, CallForegroundService::class.java)) }
            catch (_: Exception) {}
        }
    }

    companion object {
        /**
         * Sends no call_id extra, so onCreate takes the caller path with a blank id that the setup
         * fills in later.
         */
        fun launchAsCaller(activity: ComponentActivity, peerUsername: String) {
            // Start fetching ICE/TURN servers before the call screen opens.
            CallManager.prefetchIceServers(activity.applicationContext, activity.lifecycleScope)

            val intent = Intent(activity, CallScreenActivity::class.java).apply {
                putExtra("peer_username", peerUsername)
                putExtra("is_caller", true)
            }
            activity.startActivity(intent)
        }

        /**
         * Puts the call id on the intent, which the callee path in onCreate requires.
         */
        fun launchAsCallee(activity: ComponentActivity, callId: String, peerUsername: String) {
            val intent = Intent(activity, CallScreenActivity::class.java).apply {
                putExtra("call_id", callId)
                putExtra("peer_username", peerUsername)
                putExtra("is_caller", false)
            }
            activity.startActivity(intent)
        }
    }
}

/**
 * Every 500 ms it samples the realtime connection status and turns a lasting failure into an
 * on-screen message. It clears the message once signaling recovers or the call is connected or
 * ended. Nothing is reported before the peer has accepted.
 */
private suspend fun CoroutineScope.watchSignaling(
    activeCallId: MutableState<String>,
    callState: MutableState<CallState>,
    setupError: MutableState<String?>,
    peerAccepted: MutableState<Boolean>,
) {
    // With no call id yet there is nothing to watch; the effect is relaunched when the id arrives.
    activeCallId.value.takeIf { it.isNotBlank() } ?: return
    // Time when signaling was first seen failing, or -1 while it is healthy
    var failedSinceMs = -1L
    while (isActive) {
        delay(500)
        if (callState.value == CallState.CONNECTED ||
            callState.value == CallState.ENDED) {
            failedSinceMs = -1L
            if (setupError.value != null) setupError.value = null
            continue
        }
        // While a caller is still waiting for acceptance, signaling failures are neither timed nor
        // shown.
        if (!peerAccepted.value) continue
        when (val status = RealtimeManager.connectionStatus.value) {
            is RealtimeStatus.Failed -> {
                // A "not logged in" failure is not timed as an outage, and it clears only an error
                // that carries the same text.
                if (status.reason.contains("not logged in", ignoreCase = true)) {
                    failedSinceMs = -1L
                    if (setupError.value?.contains("not logged in") == true)
                        setupError.value = null
                    continue
                }
                // The start time is set once per streak of failures and reset by any other status,
                // so a single healthy sample restarts the count.
                if (failedSinceMs < 0) failedSinceMs = System.currentTimeMillis()
                val downMs = System.currentTimeMillis() - failedSinceMs
                // If the failure began at time t, nothing is shown until 8 s have passed. At 9 s
                // the screen shows "Reconnecting signaling…", and after 61 s it shows the
                // weak-connection message. Below 8 s any existing error is left as it is.
                when {
                    downMs > 60_000 ->
                        setupError.value = "Weak connection — still trying to connect audio…"
                    downMs > 8_000 ->
                        setupError.value = "Reconnecting signaling…"
                }
            }
            is RealtimeStatus.Connected -> {
                // A healthy connection clears any error, including ones not set by this watcher.
                failedSinceMs = -1L
                if (setupError.value != null) setupError.value = null
            }
            else -> failedSinceMs = -1L
        }
    }
}

/**
 * Asks the server for the call status every 1.5 s until the state is ENDED, marks a caller's peer
 * as accepted, and closes the screen on a terminal status. It returns at once when there is no
 * call id or no stored token.
 */
private suspend fun CoroutineScope.pollCallStatus(
    activity: CallScreenActivity,
    isCaller: Boolean,
    activeCallId: MutableState<String>,
    callState: MutableState<CallState>,
    setupError: MutableState<String?>,
    peerAccepted: MutableState<Boolean>,
) {
    activeCallId.value.takeIf { it.isNotBlank() } ?: return
    val token = SessionManager.getToken(activity) ?: return
    // Poll the server for the call status until the call ends
    while (callState.value != CallState.ENDED) {
        delay(1500)
        // The id is read on each pass, so the request uses the current value even before the
        // effect restarts.
        val st = ApiClient.call("getCallStatus", mapOf("callId" to activeCallId.value), token)
        // A response without ok set to true is ignored, and polling continues on the next pass.
        if (st.optBoolean("ok")) {
            // Statuses other than those listed leave the screen unchanged; "accepted" matters only
            // to the caller, since a callee starts as accepted.
            when (st.optString("status")) {
                "accepted" -> if (isCaller) peerAccepted.value = true
                "missed", "ended", "cancelled", "declined" -> {
                    // Both ring sounds are stopped, since either side may still be playing one
                    // when the server ends the call.
                    RingtonePlayer.stopIncomingRing(activity); RingtonePlayer.stopRingback()
                    // For example, "declined" shows "Call declined", "missed" shows "Missed call",
                    // and "ended" or "cancelled" show "Call ended".
                    setupError.value = when (st.optString("status")) {
                        "declined" -> "Call declined"; "missed" -> "Missed call"; else -> "Call ended"
                    }
                    // The server's status string is passed on as the end reason.
                    activity.session?.endCall(st.optString("status", "ended"))
                    // The 800 ms pause keeps the message visible before the screen closes, and the
                    // return stops the loop for good.
                    delay(800); activity.finish(); return
                }
            }
        }
    }
}

/**
 * Turns the state holders into plain values for CallScreenContent and maps each button to a state
 * write plus a session call.
 */
@Composable
private fun CallScreenControls(
    peer: String,
    isCaller: Boolean,
    activity: CallScreenActivity,
    callState: MutableState<CallState>,
    peerAccepted: MutableState<Boolean>,
    elapsedSec: MutableState<Int>,
    muted: MutableState<Boolean>,
    audioRoute: MutableState<Int>,
    setupError: MutableState<String?>,
    progressMsg: MutableState<String>,
) {
    // audioRoute: 0 = earpiece, 1 = speaker, 2 = bluetooth
    CallScreenContent(
        peerUsername = peer,
        state = callState.value,
        isCaller = isCaller,
        peerAccepted = peerAccepted.value,
        elapsedSec = elapsedSec.value,
        muted = muted.value,
        speaker = audioRoute.value == 1,
        audioRouteLabel = when (audioRoute.value) { 1 -> "Speaker"; 2 -> "Bluetooth"; else -> "Earpiece" },
        error = setupError.value,
        progress = progressMsg.value,
        onToggleMute = {
            muted.value = !muted.value
            activity.session?.toggleMute(muted.value)
        },
        onToggleSpeaker = {
            audioRoute.value = (audioRoute.value + 1) % 3
            activity.session?.setAudioRoute(
                when (audioRoute.value) {
                    // The route cycles 0 to 1 to 2 and back to 0 (earpiece, speaker, bluetooth).
                    // The label changes even when no session exists yet.
                    1 -> AudioRoute.SPEAKER
                    2 -> AudioRoute.BLUETOOTH
                    else -> AudioRoute.EARPIECE
                }
            )
        },
        onEndCall = {
            activity.session?.endCall("ended")
            activity.finish()
        },
    )
}

/**
 * Draws the call screen only from plain values and callbacks; every change travels back through
 * the three callbacks.
 */
@Composable
internal fun CallScreenContent(
  peerUsername: String,
  state: CallState,
  isCaller: Boolean,
  peerAccepted: Boolean,
  elapsedSec: Int,
  muted: Boolean,
  speaker: Boolean,
  audioRouteLabel: String = "Earpiece",
  error: String? = null,
  progress: String = "Connecting…",
  onToggleMute: () -> Unit,
  onToggleSpeaker: () -> Unit,
  onEndCall: () -> Unit,
) {
  val connected = state == CallState.CONNECTED
  val accent = Color(0xFF39FF14)
  val accentSoft = accent.copy(alpha = 0.55f)

  val p = progress.trim()
  // Priority is error first, then the elapsed time when connected, then a shortened progress
  // message, then a role-based default. For example, "Sent offer to peer" becomes "Sent offer…".
  // "Starting…" is skipped and falls through to the default.
  val statusText = when {
    error != null -> error
    connected -> formatElapsed(elapsedSec)
    p.isNotBlank() && !p.equals("Starting…", true) && !p.equals("Starting...", true) -> {
      when {
        p.contains("Calling", true) || p.contains("Ringing", true) -> "Ringing…"
        p.contains("Initiat", true) -> "Initiating…"
        p.contains("offer", true) && p.contains("Sent", true) -> "Sent offer…"
        p.contains("Got offer", true) -> "Got offer…"
        p.contains("answer", true) && p.contains("Sent", true) -> "Sent answer…"
        p.contains("Got answer", true) || p.contains("Answer applied", true) -> "Got answer…"
        p.contains("Checking", true) || p.contains("Connecting media", true) -> "Connecting…"
        p.contains("HTTP", true) -> p
        else -> p
      }
    }
    // Used only when the progress text is blank or a "Starting" variant.
    isCaller && !peerAccepted -> "Initiating…"
    else -> "Connecting…"
  }
  // The cursor fades to 15% alpha over 650 ms and back, repeating forever.
  val cursorBlink = rememberInfiniteTransition(label = "cursor")
  val cursorAlpha by cursorBlink.animateFloat(
    initialValue = 1f,
    targetValue = 0.15f,
    animationSpec = infiniteRepeatable(
      tween(650),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "cursorA",
  )

  Surface(
    modifier = Modifier.fillMaxSize(),
    color = Color(0xFF050805),
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 28.dp, vertical = 56.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // When connected, the timer is shown large without the "> " prompt; any other status is
      // shown small and red on error.
      Text(
        text = if (connected) statusText else "> $statusText",
        color = if (error != null) Color(0xFFFF6B6B) else accent,
        fontSize = if (connected) 36.sp else 15.sp,
      )
      // The blinking block appears only while waiting without an error.
      if (!connected && error == null) {
        Text("█", color = accent.copy(alpha = cursorAlpha), fontSize = 14.sp)
      }
      Spacer(Modifier.weight(1f))

      Box(
        modifier = Modifier
          .size(120.dp)
          .clip(CircleShape)
          .background(Color(0xFF0D1A0D))
          .border(1.5.dp, if (connected) accent else accentSoft, CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        // An empty peer name gives an empty string here, so the avatar stays blank.
        Text(
          text = peerUsername.take(1).uppercase(),
          color = accent,
          fontSize = 48.sp,
        )
      }
      Spacer(Modifier.height(20.dp))
      Text("@$peerUsername", color = Color.White, fontSize = 22.sp)
      Spacer(Modifier.height(6.dp))
      // Follows the same priority as the status text: error, then connected, then ringing for a
      // caller not yet accepted.
      Text(
        if (error != null) "failed"
        else if (connected) "on call"
        else if (isCaller && !peerAccepted) "ringing" else "connecting",
        color = accentSoft,
        fontSize = 13.sp,
      )

      Spacer(Modifier.weight(1f))

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        CallIconButton(
          icon = if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
          label = if (muted) "Unmute" else "Mute",
          active = muted,
          accent = accent,
          onClick = onToggleMute,
        )
        // Bluetooth is detected from the label text, because the speaker flag is true only for the
        // speaker route.
        val speakerIcon = when {
          audioRouteLabel.equals("Bluetooth", true) -> Icons.Filled.Phone
          speaker -> Icons.Filled.VolumeUp
          else -> Icons.Filled.Call
        }
        // The button is highlighted for speaker and Bluetooth and plain for earpiece.
        CallIconButton(
          icon = speakerIcon,
          label = audioRouteLabel,
          active = speaker || audioRouteLabel.equals("Bluetooth", true),
          accent = accent,
          onClick = onToggleSpeaker,
        )
        CallIconButton(
          icon = Icons.Filled.CallEnd,
          label = "End",
          active = false,
          accent = accent,
          color = BradeniaColors.Danger,
          onClick = onEndCall,
        )
      }
    }
  }
}

@Composable
private fun CallIconButton(
  icon: ImageVector,
  label: String,
  active: Boolean,
  accent: Color = Color(0xFF39FF14),
  color: Color = Color.White,
  onClick: () -> Unit,
) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    // The End button is recognised by its color matching BradeniaColors.Danger, which gives it a
    // solid fill and a white icon.
    Box(
      modifier = Modifier
        .size(64.dp)
        .clip(CircleShape)
        .background(
          when {
            color == BradeniaColors.Danger -> color
            active -> accent.copy(alpha = 0.2f)
            else -> Color.White.copy(alpha = 0.08f)
          }
        )
        .clickable(onClick = onClick),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(26.dp),
        tint = when {
          color == BradeniaColors.Danger -> Color.White
          active -> accent
          else -> color.copy(alpha = 0.9f)
        },
      )
    }
    Spacer(Modifier.height(8.dp))
    Text(label, color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
  }
}

/**
 * Minutes are not capped at an hour: 125 gives "2:05" and 3725 gives "62:05".
 */
private fun formatElapsed(sec: Int): String {
  val m = sec / 60
  val s = sec % 60
  return "%d:%02d".format(m, s)
}

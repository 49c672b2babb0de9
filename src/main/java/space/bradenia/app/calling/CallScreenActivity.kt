package space.bradenia.app.calling

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class CallScreenActivity : ComponentActivity() {

    var session: CallSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask for RECORD_AUDIO if needed; the screen continues either way.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(android.Manifest.permission.RECORD_AUDIO), 9001
            )
        }

        val peer = intent.getStringExtra("peer_username") ?: "Unknown"
        val isCaller = intent.getBooleanExtra("is_caller", false)
        var callId = intent.getStringExtra("call_id") ?: ""

        // A callee cannot join without a call id, so the screen closes at once; a caller starts
        // with none and gets one from initiateOutgoing.
        if (!isCaller && callId.isBlank()) {
            finish()
            return
        }

        // Stop incoming ring as soon as we are actually on this screen.
        RingtonePlayer.stopIncomingRing(this)

        // Promote the call to a foreground service so the call survives if the
        // user backgrounds the app or locks the screen.
        if (callId.isNotBlank()) {
            CallForegroundService.start(this, peer, callId, isCaller)
        }

        setContent {
            var callState by remember { mutableStateOf(CallState.CONNECTING) }
            var elapsedSec by remember { mutableStateOf(0) }
            var progressMsg by remember { mutableStateOf("Starting…") }
            val scope = lifecycleScope

            // As caller, prefetch ICE servers early.
            LaunchedEffect(Unit) {
                if (isCaller) CallManager.prefetchIceServers(applicationContext, scope)
            }

            // Runs once per composition lifetime; the session is stored on the activity so
            // onDestroy and the end buttons can reach it.
            LaunchedEffect(Unit) {
                val s = CallSession(
                    context  = applicationContext,
                    scope    = scope,
                    peer     = peer,
                    isCaller = isCaller
                )
                session = s

                if (isCaller) {
                    // The ringback timeout only ends the call if it is still CONNECTING; once
                    // connected or ended the callback does nothing.
                    s.showOutgoingRingback {
                        if (callState == CallState.CONNECTING) {
                            callState = CallState.ENDED
                            s.endCall("ended")
                        }
                    }
                }

                launch {
                    s.progress.collect { progressMsg = it }
                }

                launch {
                    s.state.collect { st ->
                        // Any state change stops the client tones.
                        when (st) {
                            // ENDED both updates the UI state and closes the screen, so a remote
                            // hang-up also finishes the activity.
                            CallState.ENDED -> {
                                RingtonePlayer.stopRingback()
                                RingtonePlayer.stopIncomingRing(this@CallScreenActivity)
                                callState = CallState.ENDED
                                finish()
                            }
                            CallState.CONNECTED -> {
                                RingtonePlayer.stopRingback()
                                RingtonePlayer.stopIncomingRing(this@CallScreenActivity)
                                callState = CallState.CONNECTED
                            }
                            CallState.CONNECTING -> {
                                RingtonePlayer.stopRingback()
                                RingtonePlayer.stopIncomingRing(this@CallScreenActivity)
                                // A CONNECTING update after the call has connected is ignored, so
                                // the timer and UI do not fall back to the connecting view.
                                if (callState != CallState.CONNECTED) callState = CallState.CONNECTING
                            }
                        }
                    }
                }

                if (isCaller) {
                    // Record when the peer accepts the call.
                    var accepted = false
                    val acceptJob = launch {
                        s.peerAccepted.collect {
                            if (it) accepted = true
                        }
                    }
                    // On failure the screen closes; endCall is then reached through onDestroy
                    // because isFinishing is true.
                    val res = s.initiateOutgoing()
                    res.onFailure {
                        callState = CallState.ENDED
                        finish()
                    }
                } else {
                    s.startIncoming(callId).onFailure {
                        callState = CallState.ENDED
                        finish()
                    }
                }
            }

            // Keyed on callState, so the ticking loop is cancelled whenever the state changes and
            // only runs while CONNECTED; elapsedSec is not reset, so a return to CONNECTED keeps
            // counting from the old value.
            LaunchedEffect(callState) {
                if (callState == CallState.CONNECTED) {
                    while (true) {
                        kotlinx.coroutines.delay(1000)
                        elapsedSec += 1
                    }
                }
            }

            InCallScreen(
                callState = callState,
                elapsedSec = elapsedSec,
                progressMsg = progressMsg,
                peer = peer,
                onEnd = {
                    RingtonePlayer.stopRingback()
                    RingtonePlayer.stopIncomingRing(this@CallScreenActivity)
                    session?.endCall("ended")
                    callState = CallState.ENDED
                    finish()
                },
                onCancelOutgoing = {
                    RingtonePlayer.stopRingback()
                    session?.endCall("calling_cancel")
                    callState = CallState.ENDED
                    finish()
                }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads see the newest extras; the running call is not
        // restarted.
        setIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        RingtonePlayer.stopRingback()
        // endCall and the service stop run only when the activity is really finishing, not on a
        // configuration change such as rotation, so the call outlives a recreated screen.
        if (isFinishing) {
            session?.endCall("ended")
            // If the call is fully over, stop the foreground notification too.
            try { stopService(android.content.Intent(this, CallForegroundService::class.java)) }
            catch (_: Exception) {}
        }
    }

    companion object {
        fun launchAsCaller(activity: ComponentActivity, peerUsername: String) {
            // Start fetching ICE/TURN servers before the call screen opens.
            CallManager.prefetchIceServers(activity.applicationContext, activity.lifecycleScope)

            val intent = Intent(activity, CallScreenActivity::class.java).apply {
                putExtra("peer_username", peerUsername)
                putExtra("is_caller", true)
            }
            activity.startActivity(intent)
        }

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

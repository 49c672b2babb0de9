/*
 * Runs a call screen's setup from the sign-in check to a live session and reports every outcome
 * through the MutableState fields it is given. A callee first confirms that the call is still
 * open, and a caller creates the call on the server. Both then fetch config and ICE servers, build
 * a CallSession and start its listening and HTTP polling. On any failure the setup shows a
 * message, waits briefly, finishes the activity and returns. Once the session is running, a caller
 * waits for acceptance by a status poll and the session's peerAccepted flow at once, while a
 * callee starts its side at once; launched helpers then mirror progress and state.
 */
package space.bradenia.app.calling

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import space.bradenia.app.network.RealtimeConfigProvider

// ─── Call setup coroutine ─────────────────────────────────────────────────────

internal class CallSetupCoroutine(
    val activity: CallScreenActivity,
    val isCaller: Boolean,
    val callId: Ref.ObjectRef<String>,
    val peer: String,
    val setupErrorState: MutableState<String?>,
    val progressMsgState: MutableState<String>,
    val activeCallIdState: MutableState<String>,
    val peerAcceptedState: MutableState<Boolean>,
    val callStateState: MutableState<CallState>
) {
    /**
     * callId is a shared Ref, so the id that initiateCall returns to a caller is seen by everyone
     * holding the same ref.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val token = SessionManager.getToken(activity)
        if (token.isNullOrBlank()) {
            setupErrorState.value = "Not signed in — open the app and log in, then try the call again"
            delay(2500); activity.finish(); return
        }

        // For the callee, check the call is still alive via getCallStatus
        if (!isCaller && callId.element.isNotBlank()) {
            // A failed request, a reply that isn't ok, or any other status falls through to normal
            // setup; only the four final statuses abort.
            try {
                val st = ApiClient.call("getCallStatus", mapOf("callId" to callId.element), token)
                if (st.optBoolean("ok", false)) {
                    when (st.optString("status", "")) {
                        "missed", "ended", "cancelled", "declined" -> {
                            setupErrorState.value = "Call already ended"
                            RingtonePlayer.stopIncomingRing(activity)
                            delay(800); activity.finish(); return
                        }
                    }
                }
            } catch (_: Exception) { /* proceed with setup */ }
        }

        if (isCaller && callId.element.isBlank()) {
            progressMsgState.value = "Initiating…"
            // Prefetch ICE servers in the background while initiating
            CallManager.prefetchIceServers(activity.applicationContext, activity.lifecycleScope)
            // The peer is sent under both "callee" and "receiver".
            val init = ApiClient.call("initiateCall", mapOf("callee" to peer, "receiver" to peer), token)
            if (!init.optBoolean("ok", false)) {
                val err = init.optString("error", "unknown")
                setupErrorState.value = when (err) {
                    "rate_limited" -> "Too many attempts — wait a moment"
                    "auth_invalid" -> "Session expired — log in again"
                    "blocked" -> "You can't call this user"
                    "user_busy" -> init.optString("message", "User is on another call")
                    else -> "Couldn't start call ($err)"
                }
                delay(1800); activity.finish(); return
            }
            // A reply that is ok but has no callId is treated as a failure.
            callId.element = init.optString("callId", "")
            if (callId.element.isBlank()) {
                setupErrorState.value = "Couldn't start call"; delay(1500); activity.finish(); return
            }
            // The foreground service is started only once a non-blank callId exists.
            CallForegroundService.start(activity, peer, callId.element, isCaller = true)
            activeCallIdState.value = callId.element
            progressMsgState.value = "Ringing…"
        }

        // Missing realtime config is tolerated, and the session then gets a null client and an
        // empty topic. A failure to fetch ICE servers aborts the setup.
        val cfg = try { RealtimeConfigProvider.get(activity) } catch (_: Exception) { null }
        val ice = try { CallManager.fetchIceServers(activity) } catch (e: Exception) {
            setupErrorState.value = "Call setup failed: ${e.message}"; delay(2000); activity.finish(); return
        }
        val sess = try {
            CallSession(activity, callId.element, peer, cfg?.client, cfg?.topic ?: "", ice)
        } catch (e: Exception) {
            Log.e("CallScreen", "CallSession create failed: ${e.message}", e)
            setupErrorState.value = "Call engine failed on this device. Try again."
            delay(1500); activity.finish(); return
        }
        // A caller already set this after initiateCall; a callee gets its incoming id here.
        if (activeCallIdState.value.isBlank()) activeCallIdState.value = callId.element
        // The session is stored before it starts, so the activity holds it even if the start below
        // fails.
        activity.session = sess

        try {
            sess.startListening(activity.lifecycleScope)
            sess.startHttpSignalPoll(activity.lifecycleScope)
            scope.launch { watchProgress(sess, progressMsgState) }
        } catch (e: Exception) {
            Log.e("CallScreen", "session start failed: ${e.message}", e)
            setupErrorState.value = "Could not start call audio"
            delay(1200)
            activity.finish()
            return
        }

        if (isCaller) {
            RingtonePlayer.stopIncomingRing(activity)
            RingtonePlayer.startRingback()
            val accepted = Ref.BooleanRef(); val declined = Ref.BooleanRef()
            val acceptJob = scope.launch { awaitAccept(sess, accepted) }
            var ticks = 0
            // The loop ends on a server status or on the flag set by acceptJob, checked before
            // each poll. Without either it gives up after 45 ticks of 800 ms, about 36 s plus
            // request time, and shows "No answer".
            while (!accepted.element && !declined.element && ticks < 45) {
                val st = ApiClient.call("getCallStatus", mapOf("callId" to callId.element), token)
                if (st.optBoolean("ok", false)) {
                    when (st.optString("status", "")) {
                        "accepted" -> { accepted.element = true; break }
                        "missed", "ended", "cancelled", "declined" -> { declined.element = true; break }
                    }
                }
                delay(800); ticks++
            }
            // The watcher is cancelled so that it doesn't outlive the wait once the poll has
            // decided.
            acceptJob.cancel()
            RingtonePlayer.stopRingback()
            if (!accepted.element) {
                setupErrorState.value = if (declined.element) "Call declined" else "No answer"
                // Reports the call as missed even when the peer declined. Ending it through the
                // session makes this the only report: the endCall("ended") of onDestroy is then a
                // no-op.
                sess.endCall("missed")
                delay(1400); activity.finish(); return
            }
            peerAcceptedState.value = true
            // The caller's SDP exchange begins only after acceptance is confirmed.
            sess.startAsCaller(activity.lifecycleScope)
            callStateState.value = CallState.CONNECTING
        } else {
            // Callee: mark accepted and start the SDP exchange right away.
            RingtonePlayer.stopIncomingRing(activity)
            peerAcceptedState.value = true
            sess.startAsCallee(activity.lifecycleScope)
            callStateState.value = CallState.CONNECTING
        }
        // On both paths this runs only after the screen is set to CONNECTING, so the session's
        // later states drive the screen from here on.
        scope.launch { watchCallEnd(sess, activity, callStateState) }
    }
}

/**
 * Copies the session's progress texts to the screen. The session's first value is its "Starting…"
 * placeholder, which would hide the setup's own text ("Ringing…"), so it is skipped.
 */
private suspend fun watchProgress(sess: CallSession, progressMsgState: MutableState<String>) {
    sess.progress.collect { if (it != "Starting…") progressMsgState.value = it }
}

/** Sets [accepted] once the session hears (over realtime or HTTP signals) that the peer accepted. */
private suspend fun awaitAccept(sess: CallSession, accepted: Ref.BooleanRef) {
    // This suspends until the flow emits true; earlier false values are ignored. If the job is
    // cancelled first, accepted stays unset.
    sess.peerAccepted.first { it }
    accepted.element = true
}

/** Follows the session's state on the screen; a remote or local end closes it. */
private suspend fun watchCallEnd(
    sess: CallSession,
    activity: CallScreenActivity,
    callStateState: MutableState<CallState>,
) {
    sess.state.collect { st ->
        // Any state change stops the client tones.
        when (st) {
            CallState.ENDED -> {
                RingtonePlayer.stopRingback()
                RingtonePlayer.stopIncomingRing(activity)
                callStateState.value = CallState.ENDED
                // ENDED finishes the activity whatever the screen state is at that moment.
                activity.finish()
            }
            CallState.CONNECTED -> {
                RingtonePlayer.stopRingback()
                RingtonePlayer.stopIncomingRing(activity)
                callStateState.value = CallState.CONNECTED
            }
            CallState.CONNECTING -> {
                RingtonePlayer.stopRingback()
                RingtonePlayer.stopIncomingRing(activity)
                // A late CONNECTING can't downgrade a screen that already shows CONNECTED. Values
                // not listed in this when leave the screen state unchanged.
                if (callStateState.value != CallState.CONNECTED) callStateState.value = CallState.CONNECTING
            }
        }
    }
}

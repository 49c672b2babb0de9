package space.bradenia.app.calling

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import space.bradenia.app.network.RealtimeManager
import space.bradenia.app.network.RealtimeStatus

/**
 * Watches signaling while a call is being set up and shows a message only after it has stayed down
 * for a while, so brief drops never reach the screen.
 */
private suspend fun CoroutineScope.CallScreenActivityOnCreate1_3_1(
    activeCallId: MutableState<String>,
    callState: MutableState<CallState>,
    setupError: MutableState<String?>,
    peerAccepted: MutableState<Boolean>,
) {
    activeCallId.value.takeIf { it.isNotBlank() } ?: return
    // Time when signaling was first seen failing, or -1 while it is healthy
    var failedSinceMs = -1L
    while (isActive) {
        delay(500)
        // Once the call is connected or ended, signaling status no longer matters, so the timer
        // resets and any leftover message is cleared.
        if (callState.value == CallState.CONNECTED ||
            callState.value == CallState.ENDED) {
            failedSinceMs = -1L
            if (setupError.value != null) setupError.value = null
            continue
        }
        if (!peerAccepted.value) continue
        when (val status = RealtimeManager.connectionStatus.value) {
            is RealtimeStatus.Failed -> {
                // A logged-out failure is not treated as a signaling outage, so it never starts
                // the timer and its earlier message is removed.
                if (status.reason.contains("not logged in", ignoreCase = true)) {
                    failedSinceMs = -1L
                    if (setupError.value?.contains("not logged in") == true)
                        setupError.value = null
                    continue
                }
                if (failedSinceMs < 0) failedSinceMs = System.currentTimeMillis()
                val downMs = System.currentTimeMillis() - failedSinceMs
                // With checks every 500 ms, the first message appears after about 8 s down and is
                // replaced after 60 s; under 8 s nothing is shown.
                when {
                    downMs > 60_000 ->
                        setupError.value = "Weak connection — still trying to connect audio…"
                    downMs > 8_000 ->
                        setupError.value = "Reconnecting signaling…"
                }
            }
            is RealtimeStatus.Connected -> {
                failedSinceMs = -1L
                if (setupError.value != null) setupError.value = null
            }
            else -> failedSinceMs = -1L
        }
    }
}

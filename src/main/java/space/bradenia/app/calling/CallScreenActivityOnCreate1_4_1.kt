package space.bradenia.app.calling

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient

/**
 * Polls every 1.5 s, so a status change can take up to that long to be seen; a blank call id or
 * missing token skips polling entirely.
 */
private suspend fun CoroutineScope.CallScreenActivityOnCreate1_4_1(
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
        val st = ApiClient.call("getCallStatus", mapOf("callId" to activeCallId.value), token)
        if (st.optBoolean("ok")) {
            when (st.optString("status")) {
                "accepted" -> if (isCaller) peerAccepted.value = true
                "missed", "ended", "cancelled", "declined" -> {
                    RingtonePlayer.stopIncomingRing(activity); RingtonePlayer.stopRingback()
                    setupError.value = when (st.optString("status")) {
                        "declined" -> "Call declined"; "missed" -> "Missed call"; else -> "Call ended"
                    }
                    activity.session?.endCall(st.optString("status", "ended"))
                    // The short pause leaves the end message visible before the screen closes;
                    // returning stops polling.
                    delay(800); activity.finish(); return
                }
            }
        }
    }
}

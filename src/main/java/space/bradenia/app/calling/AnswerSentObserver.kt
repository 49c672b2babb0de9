/*
 * Once the local answer is applied, records it, reports progress and signals it, then repeats the
 * signal from a background coroutine.
 */
package space.bradenia.app.calling

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.webrtc.SessionDescription

/**
 * SdpObserver for setLocalDescription(answer) — sends the answer and resends it a few times until connected.
 */
internal class AnswerSentObserver(
    private val callSession: CallSession,
    private val desc: SessionDescription,
    private val scope: CoroutineScope,
) : SdpAdapter() {

    override fun onSetSuccess(): Unit = with(callSession) {
        lastLocalAnswerSdp = desc.description
        _progress.value = "Sent answer — connecting audio…"
        sendSignal("answer", desc.description)
        // Up to four resends, each after a 2 s delay, so the last can go out about 8 s after the
        // first; the loop stops early once the call has ended or reached CONNECTED.
        scope.launch(Dispatchers.IO) {
            repeat(4) {
                delay(2000)
                if (ended.get() || _state.value == CallState.CONNECTED) return@launch
                // Reads lastLocalAnswerSdp afresh on each pass, so whatever answer is stored there
                // at that moment is what gets resent.
                lastLocalAnswerSdp?.let { sendSignal("answer", it) }
            }
        }
    }

    override fun onSetFailure(error: String?) = with(callSession) {
        Log.e(tag, "setLocalDescription(answer) failed: $error")
        _progress.value = "Answer setup failed: ${error ?: "?"}"
    }
}

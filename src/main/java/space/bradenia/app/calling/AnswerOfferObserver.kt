/*
 * Handles the result of creating an answer: a created description is applied as the local
 * description, and a failure is logged and shown as progress text.
 */
package space.bradenia.app.calling

import android.util.Log

import kotlinx.coroutines.CoroutineScope

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class AnswerOfferObserver(
    private val pc: PeerConnection,
    private val callSession: CallSession,
    private val scope: CoroutineScope,
) : SdpAdapter() {

    override fun onCreateSuccess(desc: SessionDescription?) {
        // A null description ends the callback with nothing set and no progress change.
        desc ?: return
        pc.setLocalDescription(AnswerSentObserver(callSession, desc, scope), desc)
    }

    override fun onCreateFailure(error: String?) = with(callSession) {
        Log.e(tag, "createAnswer failed: $error")
        _progress.value = "Could not create answer: ${error ?: "?"}"
    }
}

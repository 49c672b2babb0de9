/*
 * Continues the callee path after an incoming offer is applied: pending ICE is flushed and an
 * answer is requested, whose result AnswerOfferObserver then handles.
 */
package space.bradenia.app.calling

import android.util.Log

import kotlinx.coroutines.CoroutineScope

import org.webrtc.PeerConnection

/**
 * SdpObserver for [PeerConnection.setRemoteDescription] of an incoming offer — creates answer on success.
 */
internal class RemoteOfferObserver(
    private val callSession: CallSession,
    private val pc: PeerConnection,
    private val scope: CoroutineScope,
    private val fixed: String,
) : SdpAdapter() {

    override fun onSetSuccess() = with(callSession) {
        remoteDescriptionSet = true
        flushPendingIce()
        pc.createAnswer(
            AnswerOfferObserver(pc, callSession, scope),
            audioConstraints(),
        )
    }

    override fun onSetFailure(error: String?) = with(callSession) {
        // Logs only the first 120 characters of fixed, keeping the entry short.
        Log.e(tag, "setRemoteDescription(offer) failed: $error head=${fixed.take(120)}")
        _progress.value = "Bad offer: ${error ?: "SDP rejected"}"
    }
}

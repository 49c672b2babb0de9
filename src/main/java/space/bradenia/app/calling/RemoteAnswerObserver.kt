/*
 * Reacts to applying the peer's answer: on success it marks the remote description as set and
 * flushes pending ICE, and on failure it reports the error.
 */
package space.bradenia.app.calling

import android.util.Log

/**
 * SdpObserver for [PeerConnection.setRemoteDescription] with the callee's answer.
 */
internal class RemoteAnswerObserver(
    private val callSession: CallSession,
) : SdpAdapter() {

    override fun onSetSuccess() = with(callSession) {
        remoteDescriptionSet = true
        flushPendingIce()
        _progress.value = "Answer applied — connecting audio…"
    }

    override fun onSetFailure(error: String?) = with(callSession) {
        Log.e(tag, "setRemoteDescription(answer) failed: $error")
        // Errors mentioning "wrong state" in any case are only logged; any other, including null,
        // updates progress, e.g. a null error gives "Bad answer: SDP rejected".
        if (error?.contains("wrong state", ignoreCase = true) != true) {
            _progress.value = "Bad answer: ${error ?: "SDP rejected"}"
        }
    }
}

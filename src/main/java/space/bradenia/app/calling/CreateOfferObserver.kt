/*
 * Applies a freshly created offer as the local description and hands the next step to
 * SetLocalOfferObserver; a creation failure is logged and shown as progress.
 */
package space.bradenia.app.calling

import android.util.Log

import org.webrtc.SessionDescription

internal class CreateOfferObserver(
    private val callSession: CallSession,
) : SdpAdapter() {

    override fun onCreateSuccess(desc: SessionDescription?) {
        if (desc == null) return
        // If peerConnection is null by now, nothing is set.
        callSession.peerConnection?.setLocalDescription(
            SetLocalOfferObserver(callSession, desc),
            desc,
        )
    }

    override fun onCreateFailure(error: String?) = with(callSession) {
        Log.e(tag, "createOffer failed: $error")
        _progress.value = "Could not create offer: ${error ?: "?"}"
    }
}

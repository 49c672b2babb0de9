/*
 * Once the outbound offer is applied locally, records and signals it; a failure is logged, with
 * progress text that omits the error.
 */
package space.bradenia.app.calling

import android.util.Log

import org.webrtc.SessionDescription

/**
 * SdpObserver for [PeerConnection.setLocalDescription] after an outbound offer is created.
 */
internal class SetLocalOfferObserver(
    private val callSession: CallSession,
    private val desc: SessionDescription,
) : SdpAdapter() {

    override fun onSetSuccess() = with(callSession) {
        lastLocalOfferSdp = desc.description
        offerSent.set(true)
        _progress.value = "Sent offer — waiting for answer…"
        // State is updated before sendSignal, so lastLocalOfferSdp and offerSent already reflect
        // this offer when it is signalled.
        sendSignal("offer", desc.description)
    }

    override fun onSetFailure(error: String?) = with(callSession) {
        Log.e(tag, "setLocalDescription(offer) failed: $error")
        _progress.value = "Offer setup failed"
    }
}

/*
 * Consumes realtime nudges and turns each one into a single signalling action: apply a remote
 * offer, answer or ICE candidate, mark the peer as accepted, or end the call. Nudges are dropped
 * once the call has ended or when they name a different call.
 */
package space.bradenia.app.calling

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

import space.bradenia.app.network.RealtimeNudge

internal class NudgeCollector(
    private val callSession: CallSession,
    private val scope: CoroutineScope,
) : FlowCollector<RealtimeNudge> {

    override suspend fun emit(value: RealtimeNudge) {
        with(callSession) {
            if (ended.get()) return
            val p = value.payload
            val nudgeCallId = p.optString("callId", "")
            // A blank or missing callId counts as belonging to this call.
            if (nudgeCallId.isNotBlank() && nudgeCallId != callId) return
            val rtOffer = p.optString("sdpOffer", "")
            val rtAnswer = p.optString("sdpAnswer", "")
            val rtIce = p.optString("iceCandidate", "")
            // Branches are tested in order and only the first match runs, so a payload carrying
            // both an offer and an answer is handled as an offer only.
            when {
                rtOffer.isNotBlank() -> {
                    Log.i(tag, "RT offer len=${rtOffer.length}")
                    _progress.value = "Got offer — answering…"
                    handleRemoteOffer(scope, rtOffer)
                }
                rtAnswer.isNotBlank() -> {
                    Log.i(tag, "RT answer len=${rtAnswer.length}")
                    _progress.value = "Got answer — connecting audio…"
                    answerReceived.set(true)
                    offerRetransmitJob?.cancel()
                    handleRemoteAnswer(rtAnswer)
                }
                rtIce.isNotBlank() -> {
                    try {
                        // The candidate arrives as a JSON string; missing fields fall back to
                        // sdpMid "0", index 0 and an empty candidate, and text that is not valid
                        // JSON is logged and skipped.
                        val c = JSONObject(rtIce)
                        handleRemoteIceCandidate(
                            c.optString("sdpMid", "0"),
                            c.optInt("sdpMLineIndex", 0),
                            c.optString("candidate", ""),
                        )
                    } catch (e: Exception) {
                        Log.w(tag, "bad RT ice", e)
                    }
                }
                // The flag is honoured whether it is sent as a boolean or as the string "true".
                p.optBoolean("callAccepted", false) || p.optString("callAccepted") == "true" -> {
                    _peerAccepted.value = true
                }
                p.optBoolean("callEnded", false) || p.optBoolean("callDeclined", false) ||
                    p.optString("callEnded") == "true" || p.optString("callDeclined") == "true" -> {
                    endCall("ended")
                }
            }
        }
    }
}

package space.bradenia.app.calling

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun CallScreenActivityOnCreate1_5(
    peer: String,
    isCaller: Boolean,
    activity: CallScreenActivity,
    callState: MutableState<CallState>,
    peerAccepted: MutableState<Boolean>,
    elapsedSec: MutableState<Int>,
    muted: MutableState<Boolean>,
    audioRoute: MutableState<Int>,
    setupError: MutableState<String?>,
    progressMsg: MutableState<String?>,
) {
    // audioRoute: 0 = earpiece, 1 = speaker, 2 = bluetooth
    CallScreenContent(
        peer = peer,
        callState = callState.value,
        isCaller = isCaller,
        peerAccepted = peerAccepted.value,
        elapsedSec = elapsedSec.value,
        muted = muted.value,
        speakerOn = audioRoute.value == 1,
        audioRouteLabel = when (audioRoute.value) { 1 -> "Speaker"; 2 -> "Bluetooth"; else -> "Earpiece" },
        errorMsg = setupError.value,
        progressMsg = progressMsg.value,
        onToggleMute = {
            muted.value = !muted.value
            activity.session?.toggleMute(muted.value)
        },
        onToggleSpeaker = {
            audioRoute.value = (audioRoute.value + 1) % 3
            activity.session?.setAudioRoute(
                when (audioRoute.value) {
                    1 -> AudioRoute.SPEAKER
                    2 -> AudioRoute.BLUETOOTH
                    else -> AudioRoute.EARPIECE
                }
            )
        },
        onHangUp = {
            activity.session?.endCall("ended")
            activity.finish()
        },
    )
}

package space.bradenia.app.calling

import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import space.bradenia.app.ui.theme.BradeniaTheme

/**
 * Body of the composable content for CallScreenActivity. All screen state lives in remembered
 * MutableState holders that are created here and passed by reference to the effects and the themed
 * UI lambda.
 */
internal class CallScreenActivityOnCreate1(
    private val callId: Ref.ObjectRef<String>,
    private val activity: CallScreenActivity,
    private val isCaller: Boolean,
    private val peer: String,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C64@2522L49,65@2604L38,66@2668L34,67@2730L34,68@2795L30,69@2856L42,70@2930L75,71@3038L35,73@3087L8066,238@11193L205,238@11167L231,273@13248L2679,273@13219L2708,322@15981L1378,322@15941L1418,350@17391L30,352@17446L1390,352@17435L1401:CallScreenActivity.kt#ymmexp")
        // The low two bits of changed equal 2 when no parameter changed. Only then, and only if
        // the composer allows skipping, is the body skipped.
        if (((changed and 3) != 2) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2073823859,
                    changed,
                    -1,
                    "space.bradenia.app.calling.CallScreenActivity.onCreate.<anonymous> (CallScreenActivity.kt:64)",
                )
            }

            // Each state is created on first composition and kept in the slot table afterwards.
            composer.startReplaceGroup(1714599541);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedCallState = composer.rememberedValue();
            if (cachedCallState === Composer.Empty) {
                cachedCallState = mutableStateOf(CallState.CONNECTING);
                composer.updateRememberedValue(cachedCallState);
            }
            val callState = cachedCallState as MutableState<CallState>;
            composer.endReplaceGroup();

            composer.startReplaceGroup(1714602154);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedPeerAccepted = composer.rememberedValue();
            if (cachedPeerAccepted === Composer.Empty) {
                // A callee starts as already accepted; only the caller waits for the peer. Because
                // the value is remembered, a later change to isCaller does not reset it.
                cachedPeerAccepted = mutableStateOf(!isCaller);
                composer.updateRememberedValue(cachedPeerAccepted);
            }
            val peerAccepted = cachedPeerAccepted as MutableState<Boolean>;
            composer.endReplaceGroup();

            composer.startReplaceGroup(1714604198);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedMuted = composer.rememberedValue();
            if (cachedMuted === Composer.Empty) {
                cachedMuted = mutableStateOf(false);
                composer.updateRememberedValue(cachedMuted);
            }
            val muted = cachedMuted as MutableState<Boolean>;
            composer.endReplaceGroup();

            composer.startReplaceGroup(1714606182);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedSpeaker = composer.rememberedValue();
            if (cachedSpeaker === Composer.Empty) {
                cachedSpeaker = mutableStateOf(false);
                composer.updateRememberedValue(cachedSpeaker);
            }
            val speaker = cachedSpeaker as MutableState<Boolean>;
            composer.endReplaceGroup();

            composer.startReplaceGroup(1714608258);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedElapsedSec = composer.rememberedValue();
            if (cachedElapsedSec === Composer.Empty) {
                cachedElapsedSec = mutableStateOf(0);
                composer.updateRememberedValue(cachedElapsedSec);
            }
            val elapsedSec = cachedElapsedSec as MutableState<Int>;
            composer.endReplaceGroup();

            composer.startReplaceGroup(1714610222);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedSetupError = composer.rememberedValue();
            if (cachedSetupError === Composer.Empty) {
                cachedSetupError = mutableStateOf<String?>(null);
                composer.updateRememberedValue(cachedSetupError);
            }
            val setupError = cachedSetupError as MutableState<String?>;
            composer.endReplaceGroup();

            composer.startReplaceGroup(1714612623);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedProgressMsg = composer.rememberedValue();
            if (cachedProgressMsg === Composer.Empty) {
                // The initial text depends on isCaller and is fixed at first composition. Changes
                // afterwards come only through setProgressMsg.
                cachedProgressMsg = mutableStateOf(if (isCaller) "Initiating…" else "Connecting…");
                composer.updateRememberedValue(cachedProgressMsg);
            }
            val progressMsg = cachedProgressMsg as MutableState<String>;
            composer.endReplaceGroup();

            composer.startReplaceGroup(1714616039);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedActiveCallId = composer.rememberedValue();
            if (cachedActiveCallId === Composer.Empty) {
                // Seeded from the current callId.element only on first composition. Later changes
                // to callId.element reach this state only through the setup effect.
                cachedActiveCallId = mutableStateOf(callId.element);
                composer.updateRememberedValue(cachedActiveCallId);
            }
            val activeCallId = cachedActiveCallId as MutableState<String>;
            composer.endReplaceGroup();

            // Keyed on callId.element, not on activeCallId, so setup runs once per incoming id.
            // Writes to activeCallId from inside the effect do not relaunch it. A new lambda
            // instance is passed on every recomposition, but LaunchedEffect ignores the block when
            // deciding whether to restart.
            LaunchedEffect(callId.element, CallScreenActivityOnCreate1_1(activity, isCaller, callId, peer, setupError, progressMsg, activeCallId, peerAccepted, callState, null), composer, 0);

            val timerKey = getCallState(callState);
            composer.startReplaceGroup(1714877169);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedTimerEffect = composer.rememberedValue();
            if (cachedTimerEffect === Composer.Empty) {
                cachedTimerEffect = CallScreenActivityOnCreate1_2_1(callState, elapsedSec, null);
                composer.updateRememberedValue(cachedTimerEffect);
            }
            val timerEffect = cachedTimerEffect as suspend CoroutineScope.() -> Unit;
            composer.endReplaceGroup();
            // Restarts whenever the call state changes. The remembered lambda reads callState and
            // elapsedSec through their MutableState holders, so reusing it across recompositions
            // still sees current values.
            LaunchedEffect(timerKey, timerEffect, composer, 0);

            val watchKey = getActiveCallId(activeCallId);
            composer.startReplaceGroup(1714945403);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedWatchEffect = composer.rememberedValue();
            if (cachedWatchEffect === Composer.Empty) {
                cachedWatchEffect = CallScreenActivityOnCreate1_3_1(activeCallId, callState, setupError, peerAccepted, null);
                composer.updateRememberedValue(cachedWatchEffect);
            }
            val watchEffect = cachedWatchEffect as suspend CoroutineScope.() -> Unit;
            composer.endReplaceGroup();
            // Restarts only when activeCallId changes. That lets the first effect swap in a new id
            // and have the watcher follow it without re-running setup.
            LaunchedEffect(watchKey, watchEffect, composer, 0);

            val sessionCallId = getActiveCallId(activeCallId);
            val sessionCallState = getCallState(callState);
            composer.startReplaceGroup(1715031558);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            // Rebuilt when the activity instance or isCaller changes, so the coroutine never
            // captures a stale activity. The other remembered effects are created once and never
            // rebuilt.
            val invalid = composer.changedInstance(activity) or composer.changed(isCaller);
            var cachedSessionEffect = composer.rememberedValue();
            if (invalid || cachedSessionEffect === Composer.Empty) {
                cachedSessionEffect = CallScreenActivityOnCreate1_4_1(activity, isCaller, activeCallId, callState, setupError, peerAccepted, null);
                composer.updateRememberedValue(cachedSessionEffect);
            }
            val sessionEffect = cachedSessionEffect as suspend CoroutineScope.() -> Unit;
            composer.endReplaceGroup();
            // Keyed on both the active call id and the call state, so every state transition
            // cancels the running session coroutine and starts a fresh one with the new values.
            LaunchedEffect(sessionCallId, sessionCallState, sessionEffect, composer, 0);

            composer.startReplaceGroup(1715075330);
            sourceInformation(composer, "CC(remember):CallScreenActivity.kt#9igjgp");
            var cachedAudioRoute = composer.rememberedValue();
            if (cachedAudioRoute === Composer.Empty) {
                // Starts at 0. The meaning of the integer route values is defined by the UI lambda
                // that reads and writes it.
                cachedAudioRoute = mutableStateOf(0);
                composer.updateRememberedValue(cachedAudioRoute);
            }
            val audioRoute = cachedAudioRoute as MutableState<Int>;
            composer.endReplaceGroup();

            // The UI lambda receives the holders themselves, not their values. Writes from the UI
            // therefore update the same state the effects observe.
            BradeniaTheme(rememberComposableLambda(-1134229185, true, CallScreenActivityOnCreate1_5(peer, isCaller, activity, callState, peerAccepted, elapsedSec, muted, audioRoute, setupError, progressMsg), composer, 54), composer, 6);

            if (isTraceInProgress()) {
                traceEventEnd();
            }
        } else {
            // Skipping keeps all remembered states and running effects untouched.
            composer.skipToGroupEnd();
        }
    }

    /**
     * Static accessors let the separate effect and UI classes read and write the shared holders.
     * Each call goes straight to MutableState.value, so reads inside composition or snapshot
     * observers are tracked and writes trigger recomposition.
     */
    companion object {
        @JvmStatic
        internal fun getPeerAccepted(peerAccepted: MutableState<Boolean>): Boolean = peerAccepted.value;

        @JvmStatic
        internal fun setPeerAccepted(peerAccepted: MutableState<Boolean>, thePeerAccepted: Boolean) {
            peerAccepted.value = thePeerAccepted;
        }

        @JvmStatic
        internal fun getMuted(muted: MutableState<Boolean>): Boolean = muted.value;

        @JvmStatic
        internal fun setMuted(muted: MutableState<Boolean>, theMuted: Boolean) {
            muted.value = theMuted;
        }

        /**
         * Private, and the speaker holder is not passed to the UI lambda or any effect here. The
         * only mutation path for speaker is within this class.
         */
        @JvmStatic
        private fun getSpeaker(speaker: MutableState<Boolean>): Boolean = speaker.value;

        @JvmStatic
        private fun setSpeaker(speaker: MutableState<Boolean>, theSpeaker: Boolean) {
            speaker.value = theSpeaker;
        }

        @JvmStatic
        internal fun getElapsedSec(elapsedSec: MutableState<Int>): Int = elapsedSec.value;

        @JvmStatic
        internal fun setElapsedSec(elapsedSec: MutableState<Int>, theElapsedSec: Int) {
            elapsedSec.value = theElapsedSec;
        }

        @JvmStatic
        internal fun getSetupError(setupError: MutableState<String?>): String? = setupError.value;

        @JvmStatic
        internal fun setSetupError(setupError: MutableState<String?>, theSetupError: String?) {
            setupError.value = theSetupError;
        }

        @JvmStatic
        internal fun getProgressMsg(progressMsg: MutableState<String>): String = progressMsg.value;

        @JvmStatic
        internal fun setProgressMsg(progressMsg: MutableState<String>, theProgressMsg: String) {
            progressMsg.value = theProgressMsg;
        }

        @JvmStatic
        internal fun getActiveCallId(activeCallId: MutableState<String>): String = activeCallId.value;

        @JvmStatic
        internal fun setActiveCallId(activeCallId: MutableState<String>, theActiveCallId: String) {
            activeCallId.value = theActiveCallId;
        }

        @JvmStatic
        internal fun getAudioRoute(audioRoute: MutableState<Int>): Int = audioRoute.value;

        @JvmStatic
        internal fun setAudioRoute(audioRoute: MutableState<Int>, theAudioRoute: Int) {
            audioRoute.value = theAudioRoute;
        }

        @JvmStatic
        internal fun getCallState(callState: MutableState<CallState>): CallState = callState.value;

        @JvmStatic
        internal fun setCallState(callState: MutableState<CallState>, theCallState: CallState) {
            callState.value = theCallState;
        }
    }
}

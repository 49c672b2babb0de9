/*
 * Runs one audio-only WebRTC call with one peer and exchanges the offer, answer, ICE candidates
 * and end status through a server API. Incoming signals arrive by two routes that feed the same
 * handlers: a realtime nudge stream that triggers a fetch, and an HTTP poll every 700 ms that asks
 * only for signals newer than the highest id seen. Outgoing signals go through sendSignal, which
 * retries and sends one at a time under a mutex. The caller builds the peer connection, creates an
 * offer and resends it until an answer arrives; the callee builds the connection and answers the
 * offer it receives. Connection-state callbacks drive the state and progress flows, the timers and
 * ICE-restart recovery, and endCall runs once to stop every job, restore audio and release the
 * WebRTC objects.
 */
package space.bradenia.app.calling

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import space.bradenia.app.network.RealtimeClient
import space.bradenia.app.network.RealtimeManager

/**
 * Holds everything for a single call. callId keys every server request and filters nudges,
 * peerUsername is the receiver of each outgoing signal, and iceServers go into the RTC
 * configuration used to build the peer connection.
 */
class CallSession(
    private val context: Context,
    private val callId: String,
    private val peerUsername: String,
    private val realtimeClient: RealtimeClient?,
    private val realtimeTopic: String,
    private val iceServers: List<PeerConnection.IceServer>,
) {
    private val tag = "CallSession"
    /**
     * Tries a plain-config EGL context first, then the default one, and falls back to null. The
     * nullable result is passed to the factory and released with a safe call in endCall.
     */
    private val eglBase = try {
        EglBase.create(null, EglBase.CONFIG_PLAIN)
    } catch (e: Exception) {
        try { EglBase.create() } catch (_: Exception) { null }
    }
    /**
     * Bound to the main looper, so all blocks posted by runOnPcThread run there one after another,
     * in the order they were posted.
     */
    private val pcHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the block inline when already on the main thread and posts it otherwise. A caller off
     * the main thread therefore returns before the block has run.
     */
    private fun runOnPcThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else pcHandler.post { block() }
    }
    /**
     * Null when factory creation throws. setupPeerConnection then returns before it creates a
     * connection, an audio track or the ring timeout, and every handler that needs peerConnection
     * returns early.
     */
    private val factory: PeerConnectionFactory? = try {
        CallManager.createPeerConnectionFactory(context, eglBase)
    } catch (e: Exception) {
        Log.e(tag, "PeerConnectionFactory init failed (Pixel/GPU)", e)
        null
    }

    /**
     * Assigned once by setupPeerConnection and cleared by endCall. Null means the connection is
     * not built yet or was disposed, and the SDP handlers return early in that case.
     */
    private var peerConnection: PeerConnection? = null

    /**
     * Remote candidates that arrive before any remote description is applied. They are held here
     * until flushPendingIce adds them to the connection.
     */
    private val pendingRemoteIce = CopyOnWriteArrayList<IceCandidate>()
    /**
     * Set once the peer's answer is known. The offer retransmit loop stops on it.
     */
    private val answerReceived = AtomicBoolean(false)
    /**
     * Set only after a local offer was applied, so it marks this side as the offerer.
     * onRenegotiationNeeded uses it to decide which side sends a new offer.
     */
    private val offerSent = AtomicBoolean(false)
    private val listeningStarted = AtomicBoolean(false)
    private val pollStarted = AtomicBoolean(false)
    /**
     * Highest signal id seen by the HTTP poll, sent as afterId so each poll returns only newer
     * signals. It starts at 0, so the first poll asks for the whole history of the call.
     */
    private var lastSignalId = 0L
    /**
     * Becomes true after the first successful setRemoteDescription and is never reset. It decides
     * whether a remote candidate is applied directly or queued.
     */
    private var remoteDescriptionSet = false
    private var httpPollJob: Job? = null
    /**
     * One-way flag set by endCall. The poll, retransmit, recovery and send loops all stop when
     * they see it.
     */
    private val ended = AtomicBoolean(false)
    private var ringTimeoutJob: Job? = null
    private var offerRetransmitJob: Job? = null
    /**
     * Counts ICE restarts and is reset to 0 only when the connection reports connected. Several
     * recovery runs with no connection in between therefore share the same limit of four.
     */
    private var iceRestartAttempts = 0
    private val maxIceRestartAttempts = 4
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var remoteAudioTrack: AudioTrack? = null
    /**
     * Cancel handle returned by CallManager.scheduleHardCap when the call connects. endCall
     * invokes it.
     */
    private var cancelHardCap: (() -> Unit)? = null
    /**
     * Every local candidate as a JSON string. The list is never cleared, so each retransmit round
     * resends all of them.
     */
    private val localIce = CopyOnWriteArrayList<String>()
    /**
     * Lets only one sendSignal coroutine talk to the server at a time.
     */
    private val signalMutex = Mutex()
    /**
     * The last local offer, which the caller's retransmit loop resends. lastLocalAnswerSdp and
     * lastRemoteOfferSdp together let handleRemoteOffer recognise an offer it has already
     * answered.
     */
    private var lastLocalOfferSdp: String? = null
    private var lastLocalAnswerSdp: String? = null
    private var lastRemoteOfferSdp: String? = null
    private var iceRetransmitJob: Job? = null
    /**
     * Lets only one recovery coroutine run at a time. It also gates renegotiation, so new offers
     * are sent only while recovering.
     */
    private val recovering = AtomicBoolean(false)
    /**
     * Time of the last candidate sent at once, used for the 150 ms spacing in onIceCandidate.
     */
    private var lastIceSendMs = 0L

    // Audio routing: the in-call screen lets the user mute, switch between
    // earpiece/speaker (and Bluetooth when connected). We drive this through
    // AudioManager so the WebRTC voice session picks up the right route.
    // (Video doesn't exist here at all — it's audio-only.)
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Captured by enterCallAudio and written back by leaveCallAudio. If enterCallAudio never ran,
     * the defaults 0 (MODE_NORMAL) and false are restored.
     */
    private var savedAudioMode = 0
    private var savedSpeaker = false
    private fun enterCallAudio() {
        // A call that already ended (say, the microphone track failed) takes no audio mode.
        if (ended.get()) return
        try {
            // The mode and speaker state are saved before anything is changed, so leaveCallAudio
            // restores the values from before the call.
            savedAudioMode = audioManager.mode
            savedSpeaker = audioManager.isSpeakerphoneOn
            // Claim focus so other audio (media/notifications) doesn't steal the route mid-call.
            try { audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) } catch (_: Exception) {}
            // MODE_IN_COMMUNICATION is the platform mode for voice-over-IP calls, which the voice
            // path and routing depend on.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // Default to earpiece; the in-call UI lets the user
            // switch to speaker (or Bluetooth) via setAudioRoute().
            audioManager.isSpeakerphoneOn = false
            // Clears any microphone mute left over from earlier use, so the call starts unmuted.
            audioManager.isMicrophoneMute = false
        } catch (e: Exception) {
            Log.w(tag, "enterCallAudio", e)
        }
    }
    /**
     * Restores the saved state, gives back the audio focus taken in enterCallAudio (so media paused
     * for the call may resume), stops Bluetooth SCO that setAudioRoute may have started and always
     * leaves the microphone unmuted, whatever toggleMute last set.
     */
    private fun leaveCallAudio() {
        // The SCO teardown has its own try block, so a failure there does not skip restoring the
        // mode and speaker below.
        try { audioManager.isBluetoothScoOn = false; audioManager.stopBluetoothSco() } catch (_: Exception) {}
        try {
            audioManager.isSpeakerphoneOn = savedSpeaker
            audioManager.mode = savedAudioMode
            audioManager.isMicrophoneMute = false
            audioManager.abandonAudioFocus(null)
        } catch (_: Exception) {}
    }

    /**
     * Starts at CONNECTING. It moves to CONNECTED on the first successful connection and to ENDED
     * on endCall or when the connection closes.
     */
    private val _state = MutableStateFlow(CallState.CONNECTING)
    val state: StateFlow<CallState> = _state

    /**
     * Free-text status for the UI. Handlers overwrite it, and it holds no state the code reads
     * back except inside setAudioRoute.
     */
    private val _progress = MutableStateFlow("Starting…")
    val progress: StateFlow<String> = _progress

    /**
     * Flips to true when an "accepted" signal arrives from either route and is never set back.
     */
    private val _peerAccepted = MutableStateFlow(false)
    val peerAccepted: StateFlow<Boolean> = _peerAccepted

    /** Turns escaped and CR/CRLF line breaks into LF and makes sure the SDP ends with a newline. */
    private fun normalizeSdp(raw: String): String {
        // For example, a payload holding the literal characters "v=0\r\no=-" with no real newline
        // becomes "v=0", LF, "o=-", LF. The escape replacement runs only when no real newline is
        // present, so a real SDP that happens to contain a backslash-n is left alone. An empty
        // input stays empty, and handleRemoteOffer then rejects it.
        var s = raw.trim()
        if (s.contains("\\n") && !s.contains("\n")) {
            s = s.replace("\\r\\n", "\n").replace("\\n", "\n")
        }
        s = s.replace("\r\n", "\n").replace("\r", "\n")
        if (s.isNotEmpty() && !s.endsWith("\n")) s += "\n"
        return s
    }

    /**
     * Shared by createOffer and createAnswer. It asks to receive audio but not video; the DTLS and
     * processing keys are optional, so the library may ignore them.
     */
    private fun audioConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
        // Echo/noise/gain processing options for the audio pipeline.
        optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
    }

    /**
     * Starts once per session. Reacts only to nudges for this call, then fetches the signals and
     * handles them the same way as applyHttpSignal.
     */
    fun startListening(scope: CoroutineScope) {
        // Guards against a second collector. The flag stays set, so listening never restarts for
        // this session.
        if (!listeningStarted.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            try {
                // collect suspends for as long as the scope lives. Any exception thrown inside,
                // including from a handler, ends the collection; it is logged and not restarted.
                RealtimeManager.nudges.collect { nudge ->
                // A nudge naming another call is skipped; one with no callId still triggers a fetch.
                val nudgeCallId = nudge.payload.optString("callId", "")
                if (nudgeCallId.isNotBlank() && nudgeCallId != callId) return@collect
                // Without a token the nudge is ignored and no fetch happens.
                val token = SessionManager.getToken(context) ?: return@collect
                val me = SessionManager.getUsername(context)
                // This fetch sends no afterId, so it can return signals that were already handled.
                // The offer and answer handlers check the signaling state and cached SDPs to
                // recognise repeats.
                val res = ApiClient.call(
                    "checkCallSignals",
                    mapOf("callId" to callId),
                    token
                )
                if (!res.optBoolean("ok", false)) return@collect

                res.optJSONArray("signals")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val s = arr.optJSONObject(i) ?: continue
                        // Signals sent by this user are skipped, so only the peer's messages are
                        // handled.
                        if (s.optString("sender", "") == me) continue
                        val kind = s.optString("kind", "")
                        val payload = s.optString("payload", "")
                        // Unlike applyHttpSignal, the answer branch here does not set
                        // answerReceived directly. handleRemoteAnswer sets it only once the
                        // description is applied, and that also stops the offer retransmit loop.
                        when (kind) {
                            "offer" -> if (payload.isNotBlank()) handleRemoteOffer(scope, payload)
                            "answer" -> if (payload.isNotBlank()) handleRemoteAnswer(payload)
                            "ice" -> if (payload.isNotBlank()) {
                                try {
                                    val ice = JSONObject(payload)
                                    handleRemoteIceCandidate(
                                        ice.optString("sdpMid", "0"),
                                        ice.optInt("sdpMLineIndex", 0),
                                        ice.optString("candidate", "")
                                    )
                                } catch (e: Exception) {
                                    Log.w(tag, "bad ice payload", e)
                                }
                            }
                            "accepted" -> _peerAccepted.value = true
                            "declined", "ended" -> endCall(kind)
                        }
                    }
                }

                // A server-side list of ended calls. Only an entry for this call ends it, with its
                // status, or "ended" when the entry has none.
                res.optJSONArray("ended")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val e = arr.optJSONObject(i) ?: continue
                        if (e.optString("callId", "") == callId) {
                            endCall(e.optString("status", "ended"))
                        }
                    }
                }
            }
            } catch (e: Exception) {
                Log.e(tag, "realtime collect ended", e)
            }
        }
    }

    fun startHttpSignalPoll(scope: CoroutineScope) {
        // Starts the poll at most once per session, like startListening.
        if (!pollStarted.compareAndSet(false, true)) return
        // The job is kept so endCall can cancel it. The loop also exits on its own once ended is
        // set.
        httpPollJob = scope.launch(Dispatchers.IO) {
            while (isActive && !ended.get()) {
                try {
                    // A missing token stops the poll for good. pollStarted stays set, so a later
                    // call to this method does not restart it.
                    val token = SessionManager.getToken(context) ?: return@launch
                    val res = ApiClient.call(
                        "getCallSignals",
                        mapOf("callId" to callId, "afterId" to lastSignalId),
                        token
                    )
                    // Surface config/version errors to the UI (e.g. unknown_action
                    // when api.php on the host is stale) instead of failing silently.
                    if (!res.optBoolean("ok", false)) {
                        val e = res.optString("error", "")
                        // unknown_action is shown to the user. network_error and rate_limited are
                        // ignored, other errors are logged, and the loop keeps polling in every
                        // case.
                        if (e == "unknown_action") {
                            _progress.value = "Server missing getCallSignals — redeploy api.php + Edge"
                        } else if (e.isNotBlank() && e != "network_error" && e != "rate_limited") {
                            Log.w(tag, "getCallSignals error=$e")
                        }
                    } else {
                    val arr = res.optJSONArray("signals")
                    if (arr != null && arr.length() > 0) {
                        Log.i(tag, "HTTP +${arr.length()} signals afterId=$lastSignalId")
                        val me = SessionManager.getUsername(context)
                        for (i in 0 until arr.length()) {
                            val s = arr.optJSONObject(i) ?: continue
                            // The cursor advances before the sender check, so the user's own
                            // signals also move it. For example, signals with ids 5 (own) and 6
                            // (peer) leave lastSignalId at 6, and only signal 6 is handled.
                            val id = s.optLong("id", 0)
                            if (id > lastSignalId) lastSignalId = id
                            if (s.optString("sender", "") == me) continue
                            applyHttpSignal(scope, s)
                        }
                    }
                    }
                } catch (e: Exception) {
                    Log.w(tag, "http poll: ${e.message}")
                }
                // The 700 ms wait runs after every round, including failed ones, so a bad server
                // response does not make the loop spin.
                delay(700)
            }
        }
    }

    /**
     * Handles one signal from the HTTP poll. Unlike the nudge path, an answer here marks
     * answerReceived and stops the offer retransmit loop at once, before the description has been
     * applied.
     */
    private fun applyHttpSignal(scope: CoroutineScope, s: JSONObject) {
        val kind = s.optString("kind", "")
        val payload = s.optString("payload", "")
        when (kind) {
            "offer" -> if (payload.isNotBlank()) {
                Log.i(tag, "HTTP offer len=${payload.length}")
                _progress.value = "Got offer (HTTP) — answering…"
                handleRemoteOffer(scope, payload)
            }
            "answer" -> if (payload.isNotBlank()) {
                Log.i(tag, "HTTP answer len=${payload.length}")
                _progress.value = "Got answer (HTTP) — connecting audio…"
                answerReceived.set(true)
                offerRetransmitJob?.cancel()
                handleRemoteAnswer(payload)
            }
            "ice" -> if (payload.isNotBlank()) {
                try {
                    val ice = JSONObject(payload)
                    handleRemoteIceCandidate(
                        ice.optString("sdpMid", "0"),
                        ice.optInt("sdpMLineIndex", 0),
                        ice.optString("candidate", "")
                    )
                } catch (e: Exception) {
                    Log.w(tag, "bad HTTP ice", e)
                }
            }
            "declined", "ended" -> endCall(kind)
            "accepted" -> _peerAccepted.value = true
        }
    }

    /**
     * Starts the caller side. Both signal routes start first, and the connection is built before
     * the offer because createAndSendOffer returns without doing anything when no connection
     * exists.
     */
    fun startAsCaller(scope: CoroutineScope) {
        CallManager.registerActive(this, callId)
        startListening(scope)
        startHttpSignalPoll(scope)
        setupPeerConnection(scope)
        // This runs after setupPeerConnection, so if the microphone track failed and endCall
        // already ran, enterCallAudio sees ended and leaves the audio mode alone.
        enterCallAudio()
        _progress.value = "Creating offer…"
        createAndSendOffer(scope)
        offerRetransmitJob?.cancel()
        // Resends the cached offer every 2 s, starting 2 s after the first send, for at most 10
        // rounds (sends at 2, 4, … 20 s). A round where no offer is cached yet still counts. The
        // loop stops once an answer is known or the call ends.
        offerRetransmitJob = scope.launch(Dispatchers.IO) {
            var attempts = 0
            delay(2_000)
            while (isActive && !answerReceived.get() && !ended.get() && attempts < 10) {
                lastLocalOfferSdp?.let {
                    Log.i(tag, "retransmit offer")
                    sendSignal("offer", it)
                }
                attempts++
                delay(2_000)
            }
        }
        startIceRetransmit(scope)
    }

    /**
     * Starts the callee side. No offer is created here; handleRemoteOffer builds and sends the
     * answer when the peer's offer arrives.
     */
    fun startAsCallee(scope: CoroutineScope) {
        CallManager.registerActive(this, callId)
        startListening(scope)
        startHttpSignalPoll(scope)
        setupPeerConnection(scope)
        enterCallAudio()
        _progress.value = "Waiting for offer…"
        startIceRetransmit(scope)
    }

    /**
     * While the call is still connecting, resends every local candidate every 3.5 s, up to 8 rounds
     * (about 28 s). This covers candidates that were throttled or lost.
     */
    private fun startIceRetransmit(scope: CoroutineScope) {
        // The old job is cancelled first, so only one retransmit loop runs. The loop stops as soon
        // as the state leaves CONNECTING.
        iceRetransmitJob?.cancel()
        iceRetransmitJob = scope.launch(Dispatchers.IO) {
            var n = 0
            delay(3_500)
            while (isActive && !ended.get() && _state.value == CallState.CONNECTING && n < 8) {
                // A snapshot is taken, so candidates added while a round is being sent wait for
                // the next round.
                val batch = localIce.toList()
                if (batch.isNotEmpty()) {
                    Log.i(tag, "retransmit ${batch.size} ICE")
                    batch.forEach { sendSignal("ice", it) }
                }
                n++
                delay(3_500)
            }
        }
    }

    /**
     * Chains createOffer, then setLocalDescription, and sends the offer only after the local
     * description is applied, so the offer that goes out matches the connection's state. It is
     * used for the first offer and again by onRenegotiationNeeded after an ICE restart.
     */
    private fun createAndSendOffer(scope: CoroutineScope) {
        runOnPcThread {
            val pc = peerConnection ?: return@runOnPcThread
            pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            val sdp = normalizeSdp(desc.description)
                            lastLocalOfferSdp = sdp
                            offerSent.set(true)
                            sendSignal("offer", sdp)
                        }
                        override fun onSetFailure(p0: String?) { _progress.value = "Local offer failed" }
                        override fun onCreateSuccess(p0: SessionDescription?) {}
                        override fun onCreateFailure(p0: String?) {}
                    }, desc)
                }
                override fun onSetSuccess() {}
                override fun onCreateFailure(p0: String?) { _progress.value = "Offer failed" }
                override fun onSetFailure(p0: String?) {}
            }, audioConstraints())
        }
    }

    fun handleRemoteOffer(scope: CoroutineScope, sdp: String) {
        val fixed = normalizeSdp(sdp)
        // The offer is rejected before the connection is touched. For example, an empty payload
        // normalizes to length 0 and fails, and 20 characters without "v=0" also fail.
        if (fixed.length < 20 || !fixed.contains("v=0")) {
            Log.e(tag, "offer SDP looks invalid len=${fixed.length} head=${fixed.take(80)}")
            _progress.value = "Bad offer SDP (empty/corrupt)"
            return
        }
        runOnPcThread {
            // setupPeerConnection returns at once if a connection already exists or the call
            // ended, so this builds a connection only when none exists yet.
            if (peerConnection == null) setupPeerConnection(scope)
            val pc = peerConnection ?: return@runOnPcThread
            // Duplicate HTTP+realtime offer — re-send cached answer only. A new offer (an ICE
            // restart) is answered afresh.
            if (remoteDescriptionSet && lastLocalAnswerSdp != null && fixed == lastRemoteOfferSdp) {
                lastLocalAnswerSdp?.let { sendSignal("answer", it) }
                return@runOnPcThread
            }
            // True on the side that sent the offer and has applied the answer. A remote offer
            // there is ignored, and this side never answers one.
            if (remoteDescriptionSet && pc.signalingState() == PeerConnection.SignalingState.STABLE && lastLocalAnswerSdp == null) return@runOnPcThread

            Log.i(tag, "setRemoteDescription OFFER len=${fixed.length} state=${pc.signalingState()}")
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    remoteDescriptionSet = true
                    flushPendingIce()
                    // An answer is created only when the connection is actually holding a remote
                    // offer.
                    if (pc.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                        pc.createAnswer(object : SdpObserver {
                            override fun onCreateSuccess(desc: SessionDescription) {
                                pc.setLocalDescription(object : SdpObserver {
                                    override fun onSetSuccess() {
                                        val ans = normalizeSdp(desc.description)
                                        // The answer and the offer it answers are cached together
                                        // for repeat detection. Candidates are flushed again in
                                        // case any were queued while the answer was being built.
                                        lastLocalAnswerSdp = ans
                                        lastRemoteOfferSdp = fixed
                                        sendSignal("answer", ans)
                                        flushPendingIce()
                                    }
                                    override fun onSetFailure(p0: String?) { _progress.value = "Answer failed" }
                                    override fun onCreateSuccess(p0: SessionDescription?) {}
                                    override fun onCreateFailure(p0: String?) {}
                                }, desc)
                            }
                            override fun onSetSuccess() {}
                            override fun onCreateFailure(p0: String?) { _progress.value = "Create answer failed" }
                            override fun onSetFailure(p0: String?) {}
                        }, audioConstraints())
                    }
                }
                override fun onSetFailure(error: String?) {
                    Log.e(tag, "setRemoteDescription offer failed: $error")
                    _progress.value = "Offer failed: ${error ?: "invalid SDP"}"
                }
                override fun onCreateSuccess(p0: SessionDescription?) {}
                override fun onCreateFailure(p0: String?) {}
            }, SessionDescription(SessionDescription.Type.OFFER, fixed))
        }
    }

    fun handleRemoteAnswer(sdp: String) {
        val fixed = normalizeSdp(sdp)
        runOnPcThread {
            val pc = peerConnection ?: return@runOnPcThread
            // A repeated answer is ignored once the connection is stable with a remote
            // description. After an ICE restart the caller is back in HAVE_LOCAL_OFFER, so the new
            // answer is applied.
            if (pc.signalingState() == PeerConnection.SignalingState.STABLE && remoteDescriptionSet) return@runOnPcThread
            Log.i(tag, "setRemoteDescription ANSWER len=${fixed.length} state=${pc.signalingState()}")
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    remoteDescriptionSet = true
                    answerReceived.set(true)
                    flushPendingIce()
                }
                override fun onSetFailure(p0: String?) { _progress.value = "Answer failed" }
                override fun onCreateSuccess(p0: SessionDescription?) {}
                override fun onCreateFailure(p0: String?) {}
            }, SessionDescription(SessionDescription.Type.ANSWER, fixed))
        }
    }

    /**
     * Callers fill in defaults from the JSON: sdpMid "0" and index 0 when missing. A blank
     * candidate string is dropped.
     */
    fun handleRemoteIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        if (candidate.isBlank()) return
        val ice = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        // Runs on the calling thread, not through runOnPcThread. When a remote description is set
        // but peerConnection is null, the candidate is neither added nor queued.
        if (remoteDescriptionSet) {
            try { peerConnection?.addIceCandidate(ice) } catch (e: Exception) { Log.w(tag, "addIceCandidate", e) }
        } else {
            pendingRemoteIce.add(ice)
        }
    }

    /**
     * Applies queued candidates in arrival order, then takes just those off the queue, so one
     * queued meanwhile is not dropped unapplied. A candidate that fails to apply is skipped so the
     * rest still go in.
     */
    private fun flushPendingIce() {
        val pc = peerConnection ?: return
        val queued = pendingRemoteIce.toList()
        queued.forEach { c -> try { pc.addIceCandidate(c) } catch (_: Exception) {} }
        pendingRemoteIce.removeAll(queued)
    }

    /** Tries ICE restarts; ends the call only if the connection is still unhealthy afterwards. */
    private fun attemptRecovery() {
        if (ended.get()) return
        // Both the connection observer and the ICE observer call this on a drop, so this check
        // keeps a second recovery loop from starting.
        if (!recovering.compareAndSet(false, true)) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                while (isActive && !ended.get() && iceRestartAttempts < maxIceRestartAttempts) {
                    val pc = peerConnection
                    if (isHealthy(pc)) {
                        recovering.set(false)
                        return@launch
                    }
                    iceRestartAttempts++
                    Log.i(tag, "attemptRecovery try=$iceRestartAttempts/$maxIceRestartAttempts")
                    // restartIce is posted to the main looper. It leads to onRenegotiationNeeded,
                    // where the offerer sends a new offer.
                    runOnPcThread { try { pc?.restartIce() } catch (_: Exception) {} }
                    delay(3_000)
                }
                if (!ended.get() && !isHealthy(peerConnection)) {
                    _progress.value = "Connection failed"
                    endCall("ended")
                }
            } finally {
                recovering.set(false)
            }
        }
    }

    /**
     * The connection counts as healthy when ICE is connected or completed, or when the overall
     * connection state is connected.
     */
    private fun isHealthy(pc: PeerConnection?): Boolean {
        if (pc == null) return false
        val ice = pc.iceConnectionState()
        val conn = pc.connectionState()
        return ice == PeerConnection.IceConnectionState.CONNECTED ||
            ice == PeerConnection.IceConnectionState.COMPLETED ||
            conn == PeerConnection.PeerConnectionState.CONNECTED
    }

    /**
     * Runs once per session: returns early if a connection already exists, the call has ended (its
     * factory is released) or the factory failed to initialise, so a later call from
     * handleRemoteOffer cannot build a second connection.
     */
    private fun setupPeerConnection(scope: CoroutineScope) {
        if (peerConnection != null || ended.get()) return
        val fac = factory ?: return
        val pc = fac.createPeerConnection(
            CallManager.rtcConfig(iceServers),
            object : PeerConnection.Observer {
                // Every local candidate is kept in localIce, but only sent immediately if 150
                // ms have passed since the last send. Candidates skipped here reach the peer only
                // through startIceRetransmit, which resends them all.
                override fun onIceCandidate(candidate: IceCandidate) {
                    val json = JSONObject().apply {
                        put("sdpMid", candidate.sdpMid ?: "0")
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                        put("candidate", candidate.sdp)
                    }.toString()
                    // Every candidate is stored before the throttle check, so one skipped here can
                    // still go out later through startIceRetransmit.
                    localIce.add(json)
                    val now = System.currentTimeMillis()
                    // Example: candidates at 0, 100 and 200 ms. The first is sent, the second is
                    // skipped (100 < 150), and the third is sent because 200 ms have passed since
                    // the last send at 0.
                    if (now - lastIceSendMs >= 150) {
                        lastIceSendMs = now
                        sendSignal("ice", json)
                    }
                }

                // The remote audio track is kept so endCall can disable it. It is enabled at full
                // volume here.
                override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                    val track = receiver.track() ?: return
                    if (track.kind() == MediaStreamTrack.AUDIO_TRACK_KIND) {
                        val at = track as? AudioTrack ?: return
                        remoteAudioTrack = at
                        at.setEnabled(true)
                        try { at.setVolume(1.0) } catch (_: Exception) {}
                        Log.i(tag, "Remote audio track enabled")
                    }
                }

                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                    Log.i(tag, "PC=$newState")
                    when (newState) {
                        // On connect, the ring timeout and both retransmit loops stop, the
                        // recovery counters reset, and a hard cap that ends the call is scheduled.
                        PeerConnection.PeerConnectionState.CONNECTED -> {
                            recovering.set(false)
                            iceRestartAttempts = 0
                            ringTimeoutJob?.cancel()
                            ringTimeoutJob = null
                            offerRetransmitJob?.cancel()
                            iceRetransmitJob?.cancel()
                            cancelHardCap = CallManager.scheduleHardCap { endCall("ended") }
                            _progress.value = "Connected"
                            _state.value = CallState.CONNECTED
                        }
                        PeerConnection.PeerConnectionState.CONNECTING ->
                            _progress.value = "Connecting media…"
                        PeerConnection.PeerConnectionState.DISCONNECTED -> attemptRecovery()
                        PeerConnection.PeerConnectionState.FAILED -> attemptRecovery()
                        // A close marks the call ended only when endCall has not already done so.
                        PeerConnection.PeerConnectionState.CLOSED -> {
                            if (!ended.get()) {
                                _progress.value = "Connection failed"
                                _state.value = CallState.ENDED
                            }
                        }
                        else -> {}
                    }
                }

                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    Log.i(tag, "ICE=$state")
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            recovering.set(false)
                            iceRestartAttempts = 0
                            _progress.value = "Connected"
                            // Only the first connect, while the state is still CONNECTING, stops
                            // the timers and schedules the hard cap. Later reconnections after
                            // recovery only update the progress text.
                            if (_state.value == CallState.CONNECTING) {
                                ringTimeoutJob?.cancel()
                                ringTimeoutJob = null
                                offerRetransmitJob?.cancel()
                                iceRetransmitJob?.cancel()
                                cancelHardCap = CallManager.scheduleHardCap { endCall("ended") }
                                _state.value = CallState.CONNECTED
                            }
                        }
                        PeerConnection.IceConnectionState.CHECKING ->
                            _progress.value = "Checking network path…"
                        // Do not end the call on an ICE drop; try to recover instead.
                        PeerConnection.IceConnectionState.DISCONNECTED -> attemptRecovery()
                        PeerConnection.IceConnectionState.FAILED -> attemptRecovery()
                        else -> {}
                    }
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                    Log.i(tag, "gathering=$state")
                }
                override fun onSignalingChange(state: PeerConnection.SignalingState) {
                    Log.i(tag, "signaling=$state")
                }
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                // Legacy stream callback. Each audio track is enabled, and the last one becomes
                // the track endCall disables.
                override fun onAddStream(stream: MediaStream) {
                    stream.audioTracks?.forEach { t -> t.setEnabled(true); remoteAudioTrack = t }
                }
                override fun onRemoveStream(stream: MediaStream) {}
                override fun onDataChannel(channel: DataChannel) {}
                // An ICE restart during recovery asks for renegotiation: the caller sends a new
                // offer the usual way, and the callee answers it.
                override fun onRenegotiationNeeded() {
                    // Adding the local track also triggers this callback, but recovering is false
                    // then, so it is ignored; the first offer comes from startAsCaller. The callee
                    // never sets offerSent, so only the caller re-offers.
                    if (recovering.get() && offerSent.get()) createAndSendOffer(scope)
                }
            }
        ) ?: return

        // Assigned before the track is added, so endCall in the catch below can dispose this
        // connection.
        peerConnection = pc
        try {
            localAudioSource = factory?.createAudioSource(
                MediaConstraints().apply {
                    optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                    optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                    optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                }
            )
            // Creates the local microphone track from the source and enables it; the string is the
            // track's id.
            localAudioTrack = factory?.createAudioTrack("bradenia_audio0", localAudioSource)?.apply { setEnabled(true) }
            pc.addTrack(localAudioTrack)
        } catch (e: Exception) {
            Log.e(tag, "createAudioTrack failed (Pixel/mic): ${e.message}", e)
            _progress.value = "Microphone unavailable"
            // A missing microphone ends the call with status "failed". The return skips starting
            // the ring timeout.
            endCall("failed")
            return
        }

        // Checks for null so only one ring timer is ever started. After 75 s the call ends as
        // "missed" if it is still CONNECTING.
        if (ringTimeoutJob == null) {
            ringTimeoutJob = scope.launch {
                delay(75_000)
                if (_state.value == CallState.CONNECTING) endCall("missed")
            }
        }
    }

    /**
     * Each call launches its own IO coroutine. The mutex lets them reach the server one at a time.
     * Offer and answer go in sdpOffer and sdpAnswer, and any other kind goes in iceCandidate.
     */
    private fun sendSignal(kind: String, payload: String) {
        CoroutineScope(Dispatchers.IO).launch {
            signalMutex.withLock {
                val token = SessionManager.getToken(context) ?: run {
                    Log.e(tag, "sendSignal $kind: no token")
                    return@withLock
                }
                val data = mutableMapOf<String, Any>("receiver" to peerUsername, "callId" to callId)
                when (kind) {
                    "offer" -> data["sdpOffer"] = payload
                    "answer" -> data["sdpAnswer"] = payload
                    else -> data["iceCandidate"] = payload
                }
                var ok = false
                var lastErr = ""
                // Up to 6 tries. rate_limited, network_error and exceptions keep retrying,
                // auth_invalid stops at once, and any other error stops after the third try. The
                // wait after each try grows by 300 ms, so six network errors take
                // 300+600+900+1200+1500+1800 = 6300 ms.
                for (attempt in 0 until 6) {
                    if (ended.get()) return@withLock
                    try {
                        val res = ApiClient.call("callSignal", data, token)
                        if (res.optBoolean("ok", false)) {
                            ok = true
                            Log.i(tag, "sendSignal $kind ok len=${payload.length} try=${attempt + 1}")
                            break
                        }
                        lastErr = res.optString("error", "unknown")
                        Log.w(tag, "sendSignal $kind → $lastErr try=${attempt + 1}")
                        when (lastErr) {
                            "rate_limited", "network_error" -> {}
                            "auth_invalid" -> {
                                _progress.value = "Session expired — log in again"
                                return@withLock
                            }
                            else -> if (attempt >= 2) { break }
                        }
                    } catch (e: Exception) {
                        lastErr = e.message ?: "exception"
                        Log.e(tag, "sendSignal $kind exception try=${attempt + 1}", e)
                    }
                    delay(300L * (attempt + 1))
                }
                // Only offer and answer failures reach the UI; a failed candidate is only logged.
                if (!ok && (kind == "offer" || kind == "answer")) {
                    _progress.value = "Signal error: $lastErr"
                }
            }
        }
    }

    /**
     * Mutes in two places: the track is disabled and the system microphone is muted.
     * leaveCallAudio clears the system mute when the call ends.
     */
    fun toggleMute(muted: Boolean) {
        localAudioTrack?.setEnabled(!muted)
        try { audioManager.isMicrophoneMute = muted } catch (_: Exception) {}
    }

    /**
     * Move audio between earpiece, speaker, and Bluetooth mid-call. Drives
     * AudioManager so the WebRTC voice session picks up the new route.
     * (There is no video to toggle — this is a voice-only in-call screen.)
     */
    fun setAudioRoute(route: AudioRoute) {
        try {
            // The communication mode is set again on every route change, since routing depends on
            // it.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            when (route) {
                AudioRoute.SPEAKER -> {
                    try { audioManager.isBluetoothScoOn = false; audioManager.stopBluetoothSco() } catch (_: Exception) {}
                    audioManager.isSpeakerphoneOn = true
                    _progress.value = if (_state.value == CallState.CONNECTED) "Connected · Speaker" else _progress.value
                }
                AudioRoute.EARPIECE -> {
                    try { audioManager.isBluetoothScoOn = false; audioManager.stopBluetoothSco() } catch (_: Exception) {}
                    audioManager.isSpeakerphoneOn = false
                    _progress.value = if (_state.value == CallState.CONNECTED) "Connected · Earpiece" else _progress.value
                }
                AudioRoute.BLUETOOTH -> {
                    // Requires a bonded, active Bluetooth headset; best-effort.
                    audioManager.isSpeakerphoneOn = false
                    // If starting SCO throws, the speaker is already off, so audio stays on the
                    // earpiece.
                    try {
                        audioManager.startBluetoothSco()
                        audioManager.isBluetoothScoOn = true
                        _progress.value = if (_state.value == CallState.CONNECTED) "Connected · Bluetooth" else _progress.value
                    } catch (e: Exception) { Log.w(tag, "Bluetooth SCO failed — falling back to earpiece", e); audioManager.isSpeakerphoneOn = false }
                }
            }
        } catch (e: Exception) { Log.w(tag, "setAudioRoute", e) }
    }

    fun endCall(status: String) {
        // Only the first caller gets past this point, so cleanup and server reporting run once.
        if (!ended.compareAndSet(false, true)) return
        if (_state.value == CallState.ENDED) return
        _state.value = CallState.ENDED
        CallManager.clearActive(this)
        // Cancels the hard cap scheduled at connect, if one was scheduled.
        cancelHardCap?.invoke()
        ringTimeoutJob?.cancel(); ringTimeoutJob = null
        offerRetransmitJob?.cancel(); offerRetransmitJob = null
        iceRetransmitJob?.cancel(); iceRetransmitJob = null
        httpPollJob?.cancel(); httpPollJob = null
        // Restore the audio mode and speaker state saved when the call started.
        leaveCallAudio()
        // Report the end to the server (with retries), then signal the peer directly.
        CoroutineScope(Dispatchers.IO).launch {
            val token = SessionManager.getToken(context) ?: return@launch
            var endedOk = false
            for (attempt in 0 until 4) {
                if (endedOk) break
                try {
                    val res = ApiClient.call("endCall", mapOf("callId" to callId, "status" to status), token)
                    if (res.optBoolean("ok", false)) endedOk = true
                } catch (_: Exception) {}
                if (!endedOk) delay(400L * (attempt + 1))
            }
            try {
                ApiClient.call("callSignal", mapOf("receiver" to peerUsername, "callId" to callId, "callEnded" to true, "status" to status), token)
            } catch (_: Exception) {}
        }
        try { localAudioTrack?.setEnabled(false) } catch (_: Exception) {}
        try { remoteAudioTrack?.setEnabled(false) } catch (_: Exception) {}
        // Disposing (which closes first) happens after the tracks are disabled. The reference is
        // cleared so later handlers find no connection; then the microphone track and source, the
        // factory and the EGL context are released.
        try { peerConnection?.dispose() } catch (_: Exception) {}
        peerConnection = null
        try { localAudioTrack?.dispose() } catch (_: Exception) {}
        localAudioTrack = null
        try { localAudioSource?.dispose() } catch (_: Exception) {}
        // The factory and EGL context are released last, after the objects created from them.
        // Since ended is set, setupPeerConnection cannot build a new connection from them
        // afterwards.
        try { factory?.dispose() } catch (_: Exception) {}
        try { eglBase?.release() } catch (_: Exception) {}
    }
}

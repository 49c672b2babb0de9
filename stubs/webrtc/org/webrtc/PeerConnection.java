/*
 * Stand-in for WebRTC's Android library (org.webrtc), whose native media engine, microphone and
 * speaker can't run on this JVM. It holds only the members the app calls and does the part of the
 * work the app's call flow rests on, for real:
 *  - offers and answers are SDP text with this connection's own ICE user fragment and password,
 *    and the offer/answer state machine (signalingState) refuses descriptions in the wrong state;
 *  - setting the local description gathers one host candidate: a UDP socket on this machine's
 *    loopback interface;
 *  - once a connection has the remote description and a remote candidate (or is checked by the
 *    peer), it sends connectivity checks signed with the peer's password; a signed reply makes
 *    ICE and the connection CONNECTED (when both descriptions are set), replies that stop for 5 s
 *    make it DISCONNECTED and for 15 s FAILED (consent freshness), and replies resuming make it
 *    CONNECTED again.
 * So two connections (in one process or two) connect only once each has the other's description
 * and candidates, exchanged by the app through its server. No audio flows: tracks carry their
 * enabled flag only. Callbacks run on one thread per connection (the "signaling thread").
 */
package org.webrtc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each connection owns one daemon signaling thread and, after setLocalDescription, one loopback
 * socket read by a daemon transport thread that both answers and sends the checks; since those
 * checks are not STUN, a connection here can reach only another instance of this stub, never a
 * real WebRTC peer.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static Builder builder(String url) {
            return new Builder(java.util.Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * Never read by this stub: no STUN or TURN server is contacted, and only a loopback host
         * candidate is ever offered.
         */
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CHECK_INTERVAL_MS = 200;
    private static final long CONSENT_INTERVAL_MS = 1000;
    private static final long DISCONNECTED_AFTER_MS = 5000;
    private static final long FAILED_AFTER_MS = 15000;

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });

    private final String localUfrag = randomToken(8);
    private final String localPwd = randomToken(24);
    private final long sessionId = Math.abs(RANDOM.nextLong());
    private final List<MediaStreamTrack> localTracks = new CopyOnWriteArrayList<>();
    private final List<InetSocketAddress> remoteCandidates = new CopyOnWriteArrayList<>();
    private final Set<String> pendingChecks = ConcurrentHashMap.newKeySet();

    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String remoteUfrag;
    private String remotePwd;
    private boolean remoteTrackAnnounced;
    private DatagramSocket socket;
    private volatile boolean closed;
    private volatile long lastReplyMs;
    private volatile long nextCheckMs;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    // ─── Offer / answer ──────────────────────────────────────────────────────

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        onSignalingThread(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp("actpass", constraints)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        onSignalingThread(() -> {
            if (signalingState() != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state: " + signalingState());
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp("active", constraints)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        onSignalingThread(() -> {
            SignalingState next;
            synchronized (this) {
                if (sdp == null || !localUfrag.equals(attribute(sdp.description, "ice-ufrag"))) {
                    fail(sdpObserver, "SessionDescription was not created by this PeerConnection");
                    return;
                }
                next = nextState(sdp.type, true);
                if (next == null) {
                    fail(sdpObserver, "Failed to set local " + typeName(sdp) + " sdp: Called in wrong state: " + signalingState);
                    return;
                }
                localDescription = sdp;
                signalingState = next;
            }
            observer.onSignalingChange(next);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            startChecksIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        onSignalingThread(() -> {
            SignalingState next;
            boolean announceTrack;
            synchronized (this) {
                String ufrag = sdp == null ? null : attribute(sdp.description, "ice-ufrag");
                String pwd = sdp == null ? null : attribute(sdp.description, "ice-pwd");
                // Only the v=0 start and the ICE user fragment and password are read; a=candidate
                // lines inside the remote SDP are ignored, where WebRTC would take them, so remote
                // candidates arrive here only through addIceCandidate or a peer's checks.
                if (sdp == null || !sdp.description.startsWith("v=0") || ufrag == null || pwd == null) {
                    fail(sdpObserver, "Failed to set remote " + typeName(sdp) + " sdp: Failed to parse SessionDescription");
                    return;
                }
                next = nextState(sdp.type, false);
                if (next == null) {
                    fail(sdpObserver, "Failed to set remote " + typeName(sdp) + " sdp: Called in wrong state: " + signalingState);
                    return;
                }
                remoteDescription = sdp;
                remoteUfrag = ufrag;
                remotePwd = pwd;
                signalingState = next;
                String direction = sdp.description.contains("a=sendrecv") ? "sendrecv"
                    : sdp.description.contains("a=sendonly") ? "sendonly" : "recvonly";
                announceTrack = !remoteTrackAnnounced && !direction.equals("recvonly");
                if (announceTrack) remoteTrackAnnounced = true;
            }
            observer.onSignalingChange(next);
            if (announceTrack) {
                AudioTrack remoteTrack = new AudioTrack("remote_audio_" + remoteUfrag);
                MediaStream stream = new MediaStream("remote_stream_" + remoteUfrag);
                stream.audioTracks.add(remoteTrack);
                observer.onAddTrack(new RtpReceiver(remoteTrack), new MediaStream[] {stream});
            }
            sdpObserver.onSetSuccess();
            startChecksIfReady();
        });
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceState;
    }

    public synchronized PeerConnectionState connectionState() {
        return connectionState;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    // ─── Media ───────────────────────────────────────────────────────────────

    public RtpSender addTrack(MediaStreamTrack track) {
        if (track == null) throw new IllegalArgumentException("track is null");
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        localTracks.add(track);
        return new RtpSender(track);
    }

    // ─── ICE ─────────────────────────────────────────────────────────────────

    /** Takes a remote candidate of the form "candidate:<f> <c> udp <prio> <ip> <port> typ ...". */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) return false;
        }
        String[] parts = candidate.sdp.replaceFirst("^a=", "").trim().split("\\s+");
        if (parts.length < 8 || !parts[0].startsWith("candidate:") || !parts[2].equalsIgnoreCase("udp")) return false;
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(parts[4]), Integer.parseInt(parts[5]));
            if (!remoteCandidates.contains(address)) remoteCandidates.add(address);
        } catch (Exception e) {
            return false;
        }
        startChecksIfReady();
        return true;
    }

    /** Checks every remote candidate again at once (new credentials are not negotiated here). */
    public void restartIce() {
        // WebRTC would also raise onRenegotiationNeeded; this stub never calls that observer
        // method, neither here nor after addTrack.
        nextCheckMs = 0;
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceState = IceConnectionState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
            if (socket != null) socket.close();
        }
        onSignalingThread(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
        signalingThread.shutdown();
    }

    public void dispose() {
        close();
    }

    // ─── Internals ───────────────────────────────────────────────────────────

    private void onSignalingThread(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // closed
        }
    }

    private static void fail(SdpObserver sdpObserver, String error) {
        sdpObserver.onSetFailure(error);
    }

    private static String typeName(SessionDescription sdp) {
        return sdp == null ? "null" : sdp.type.name().toLowerCase();
    }

    /** The signaling state after applying a description of [type], or null when not allowed now. */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        switch (type) {
            case OFFER:
                if (signalingState == SignalingState.STABLE
                    || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)) {
                    return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                }
                return null;
            case ANSWER:
            // A provisional answer goes straight to STABLE here; in WebRTC it moves to
            // HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER and a final answer may still follow,
            // which this stub then refuses because the state is already STABLE.
            case PRANSWER:
                if (signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
                    return SignalingState.STABLE;
                }
                return null;
            default:
                return null;
        }
    }

    private String buildSdp(String setup, MediaConstraints constraints) {
        boolean receiveAudio = constraints == null || !"false".equals(constraints.find("OfferToReceiveAudio"));
        boolean send = !localTracks.isEmpty();
        String direction = send ? (receiveAudio ? "sendrecv" : "sendonly") : (receiveAudio ? "recvonly" : "inactive");
        // The fingerprint is fresh random bytes on every offer or answer, with no certificate
        // behind it and no DTLS handshake after it; WebRTC hashes its own certificate here.
        StringBuilder fingerprint = new StringBuilder();
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        for (int i = 0; i < raw.length; i++) {
            if (i > 0) fingerprint.append(':');
            fingerprint.append(String.format("%02X", raw[i]));
        }
        // Lines end in \n alone, where WebRTC writes \r\n; attribute accepts both.
        return "v=0\n"
            + "o=- " + sessionId + " 2 IN IP4 127.0.0.1\n"
            + "s=-\n"
            + "t=0 0\n"
            + "a=group:BUNDLE 0\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\n"
            + "c=IN IP4 0.0.0.0\n"
            + "a=ice-ufrag:" + localUfrag + "\n"
            + "a=ice-pwd:" + localPwd + "\n"
            + "a=fingerprint:sha-256 " + fingerprint + "\n"
            + "a=setup:" + setup + "\n"
            + "a=mid:0\n"
            + "a=" + direction + "\n"
            + "a=rtcp-mux\n"
            + "a=rtpmap:111 opus/48000/2\n";
    }

    private static String attribute(String sdp, String name) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=" + name + ":")) return line.substring(name.length() + 3).trim();
        }
        return null;
    }

    /** Opens the host candidate once and tells the observer about it. */
    private void gatherCandidates() {
        DatagramSocket opened;
        synchronized (this) {
            if (socket != null || closed) return;
            try {
                // Binds only the loopback address on a free port, so both peers must run on this
                // machine; WebRTC gathers on every network interface.
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                socket.setSoTimeout((int) CHECK_INTERVAL_MS);
            } catch (Exception e) {
                socket = null;
                return;
            }
            opened = socket;
        }
        Thread transport = new Thread(() -> runTransport(opened), "webrtc-transport");
        transport.setDaemon(true);
        transport.start();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        String address = opened.getLocalAddress().getHostAddress();
        observer.onIceCandidate(new IceCandidate("0", 0,
            "candidate:1 1 udp 2122260223 " + address + " " + opened.getLocalPort()
                + " typ host generation 0 ufrag " + localUfrag));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void startChecksIfReady() {
        boolean start;
        synchronized (this) {
            start = !closed && socket != null && remoteUfrag != null && iceState == IceConnectionState.NEW;
            if (start) {
                iceState = IceConnectionState.CHECKING;
                connectionState = PeerConnectionState.CONNECTING;
            }
        }
        if (start) {
            onSignalingThread(() -> {
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                observer.onConnectionChange(PeerConnectionState.CONNECTING);
            });
        }
    }

    private void runTransport(DatagramSocket sock) {
        byte[] buffer = new byte[1500];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                sock.receive(packet);
                handlePacket(sock, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                    (InetSocketAddress) packet.getSocketAddress());
            } catch (SocketTimeoutException timeout) {
                // time to check
            } catch (Exception e) {
                if (closed) return;
            }
            long now = System.currentTimeMillis();
            if (now >= nextCheckMs) {
                sendChecks(sock);
                nextCheckMs = now + (isConnected() ? CONSENT_INTERVAL_MS : CHECK_INTERVAL_MS);
            }
            watchConsent(now);
        }
    }

    /**
     * Requests are the text "REQ <user> <hmac> <transaction>" and replies "RESP <transaction>
     * <hmac>", split on single spaces; WebRTC sends binary STUN messages with a MESSAGE-INTEGRITY
     * attribute instead.
     */
    private void handlePacket(DatagramSocket sock, String text, InetSocketAddress from) throws Exception {
        String[] parts = text.split(" ");
        if (parts.length == 4 && parts[0].equals("REQ")) {
            // A check from the peer: USERNAME is "<our ufrag>:<their ufrag>", signed with our password.
            if (!parts[1].startsWith(localUfrag + ":") || !parts[2].equals(sign(localPwd, parts[1] + parts[3]))) return;
            if (!remoteCandidates.contains(from)) remoteCandidates.add(from); // peer-reflexive
            byte[] reply = ("RESP " + parts[3] + " " + sign(localPwd, parts[3])).getBytes(StandardCharsets.UTF_8);
            sock.send(new DatagramPacket(reply, reply.length, from));
        } else if (parts.length == 3 && parts[0].equals("RESP")) {
            String pwd;
            synchronized (this) { pwd = remotePwd; }
            if (pwd == null || !pendingChecks.remove(parts[1]) || !parts[2].equals(sign(pwd, parts[1]))) return;
            lastReplyMs = System.currentTimeMillis();
            markConnectedIfReady();
        }
    }

    private void sendChecks(DatagramSocket sock) {
        String ufrag;
        String pwd;
        synchronized (this) {
            ufrag = remoteUfrag;
            pwd = remotePwd;
        }
        if (ufrag == null) return;
        String username = ufrag + ":" + localUfrag;
        for (InetSocketAddress candidate : remoteCandidates) {
            String transaction = randomToken(12);
            pendingChecks.add(transaction);
            byte[] request = ("REQ " + username + " " + sign(pwd, username + transaction) + " " + transaction)
                .getBytes(StandardCharsets.UTF_8);
            try {
                sock.send(new DatagramPacket(request, request.length, candidate));
            } catch (Exception ignored) {
                // unreachable candidate: the next round tries again
            }
        }
        if (pendingChecks.size() > 256) pendingChecks.clear();
    }

    private synchronized boolean isConnected() {
        return iceState == IceConnectionState.CONNECTED;
    }

    /** Connected once a check succeeded and both descriptions are applied. */
    private void markConnectedIfReady() {
        synchronized (this) {
            if (closed || iceState == IceConnectionState.CONNECTED || signalingState != SignalingState.STABLE
                || localDescription == null || remoteDescription == null) return;
            iceState = IceConnectionState.CONNECTED;
            connectionState = PeerConnectionState.CONNECTED;
        }
        onSignalingThread(() -> {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
    }

    private void watchConsent(long now) {
        IceConnectionState ice = null;
        PeerConnectionState connection = null;
        synchronized (this) {
            if (closed || lastReplyMs == 0) return;
            long silentMs = now - lastReplyMs;
            if (silentMs > FAILED_AFTER_MS && iceState != IceConnectionState.FAILED) {
                ice = IceConnectionState.FAILED;
                connection = PeerConnectionState.FAILED;
            } else if (silentMs > DISCONNECTED_AFTER_MS && iceState == IceConnectionState.CONNECTED) {
                ice = IceConnectionState.DISCONNECTED;
                connection = PeerConnectionState.DISCONNECTED;
            } else if (silentMs <= DISCONNECTED_AFTER_MS
                && (iceState == IceConnectionState.DISCONNECTED || iceState == IceConnectionState.FAILED)) {
                ice = IceConnectionState.CONNECTED;
                connection = PeerConnectionState.CONNECTED;
            }
            if (ice == null) return;
            iceState = ice;
            connectionState = connection;
        }
        IceConnectionState iceChange = ice;
        PeerConnectionState connectionChange = connection;
        onSignalingThread(() -> {
            observer.onIceConnectionChange(iceChange);
            observer.onConnectionChange(connectionChange);
        });
    }

    private static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return token.toString();
    }
}

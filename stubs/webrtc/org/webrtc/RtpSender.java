/* Stand-in for WebRTC's org.webrtc.RtpSender; see PeerConnection.java. */
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() { return track; }
}

/* Stand-in for WebRTC's org.webrtc.AudioSource (the microphone); see PeerConnection.java. */
package org.webrtc;

public class AudioSource extends MediaSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}

/*
 * Stand-in for WebRTC's org.webrtc.AudioTrack; see PeerConnection.java. There is no microphone or
 * speaker on this JVM: a track carries its enabled flag and volume, no sound.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    double volume() { return volume; }
}

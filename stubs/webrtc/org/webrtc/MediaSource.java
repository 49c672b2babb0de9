/* Stand-in for WebRTC's org.webrtc.MediaSource; see PeerConnection.java. */
package org.webrtc;

public class MediaSource {
    public void dispose() {}
}

/* Stand-in for WebRTC's org.webrtc.MediaStream; see PeerConnection.java. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only an id and audio tracks.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}

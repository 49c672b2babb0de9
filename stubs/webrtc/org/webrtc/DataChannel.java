/* Stand-in for WebRTC's org.webrtc.DataChannel (named by the observer only); see PeerConnection.java. */
package org.webrtc;

public class DataChannel {
    DataChannel() {}
}

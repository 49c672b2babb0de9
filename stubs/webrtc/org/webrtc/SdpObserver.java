/*
 * Stand-in for WebRTC's org.webrtc.SdpObserver (the Android library's native engine can't run on
 * this JVM); see PeerConnection.java. Only the members the app calls.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}

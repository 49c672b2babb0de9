/*
 * Stand-in for WebRTC's org.webrtc.EglBase; see PeerConnection.java. Audio-only calls draw nothing,
 * so the stand-in holds no GL context.
 */
package org.webrtc;

public interface EglBase {
    interface Context {}

    int[] CONFIG_PLAIN = new int[0];

    /**
     * Both arguments are ignored, unlike WebRTC.
     */
    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase() {};
    }

    static EglBase create() {
        return create(null, CONFIG_PLAIN);
    }

    default void release() {}
}

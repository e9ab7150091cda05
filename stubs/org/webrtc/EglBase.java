// Stand-in for WebRTC (org.webrtc.EglBase): the shared EGL context handle.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }
}

// Stand-in for WebRTC (org.webrtc.CapturerObserver): what a video source is told by its capturer.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}

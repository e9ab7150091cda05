// Stand-in for WebRTC (org.webrtc.VideoSource): its capturer observer records what the capturer
// reports (started, stopped, each frame's size and timestamp) so that a run can read it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    /** One captured frame as the source received it. */
    public static final class Captured {
        public final int width;
        public final int height;
        public final long timestampNs;

        Captured(int width, int height, long timestampNs) {
            this.width = width;
            this.height = height;
            this.timestampNs = timestampNs;
        }
    }

    private final boolean isScreencast;
    private volatile Boolean started;
    private volatile boolean stopped;
    private final List<Captured> frames = new CopyOnWriteArrayList<>();

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { started = success; }

        @Override public void onCapturerStopped() { stopped = true; }

        @Override public void onFrameCaptured(VideoFrame frame) {
            VideoFrame.Buffer buffer = frame.getBuffer();
            frames.add(new Captured(buffer.getWidth(), buffer.getHeight(), frame.getTimestampNs()));
        }
    };

    public VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public Boolean capturerStarted() { return started; }

    public boolean capturerStopped() { return stopped; }

    public List<Captured> capturedFrames() { return frames; }

    /** Frees the native source; the stand-in holds nothing native. */
    public void dispose() {}
}

// Stand-in for WebRTC (org.webrtc.AudioTrackSink): receives a track's PCM frames.
package org.webrtc;

import java.nio.ByteBuffer;

public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames,
            long absoluteCaptureTimestampMs);
}

// Stand-in for WebRTC (org.webrtc.PeerConnectionFactory): keeps the field-trial string the app sets
// and makes video sources and the tracks they feed.
package org.webrtc;

public class PeerConnectionFactory {
    private static volatile String fieldTrials = "";

    public static void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString;
    }

    public VideoSource createVideoSource(boolean isScreencast, boolean alignTimestamps) {
        return new VideoSource(isScreencast);
    }

    public VideoSource createVideoSource(boolean isScreencast) { return createVideoSource(isScreencast, true); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }
}

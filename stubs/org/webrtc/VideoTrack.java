// Stand-in for WebRTC (org.webrtc.VideoTrack): a video track fed by a video source.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;

    public VideoTrack(String id) { this(id, null); }

    public VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public VideoSource getSource() { return source; }
}

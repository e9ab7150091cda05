// Stand-in for WebRTC (org.webrtc.MediaStream): a stream id and its video tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    public MediaStream(String id) { this.id = id; }

    public String getId() { return id; }

    public boolean addTrack(VideoTrack track) { return videoTracks.add(track); }

    public boolean removeTrack(VideoTrack track) { return videoTracks.remove(track); }
}

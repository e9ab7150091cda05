// Stand-in for WebRTC (org.webrtc.AudioTrack): a track id and the sinks that receive its frames.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioTrack {
    private final String id;
    private final Set<AudioTrackSink> sinks = new CopyOnWriteArraySet<>();

    public AudioTrack(String id) {
        this.id = id;
    }

    public String id() { return id; }

    public void addSink(AudioTrackSink sink) {
        if (sink != null) sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) { sinks.remove(sink); }
}

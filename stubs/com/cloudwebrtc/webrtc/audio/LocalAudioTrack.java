// Stand-in for the flutter_webrtc plug-in (com.cloudwebrtc.webrtc.audio.LocalAudioTrack): a local
// audio track by id with the sinks that receive its frames.
package com.cloudwebrtc.webrtc.audio;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.webrtc.AudioTrackSink;

public class LocalAudioTrack {
    private final String id;
    private final Set<AudioTrackSink> sinks = new CopyOnWriteArraySet<>();

    public LocalAudioTrack(String id) {
        this.id = id;
    }

    public String id() { return id; }

    public void addSink(AudioTrackSink sink) {
        if (sink != null) sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) { sinks.remove(sink); }
}

// Stand-in for the flutter_webrtc plug-in (com.cloudwebrtc.webrtc.audio.LocalAudioTrack): a local
// audio track by id with the sinks that receive its frames, as the WebRTC track stand-in keeps them.
package com.cloudwebrtc.webrtc.audio;

import org.webrtc.AudioTrack;

public class LocalAudioTrack extends AudioTrack {
    public LocalAudioTrack(String id) {
        super(id);
    }
}

/*
 * Adapts a WebRTC AudioTrack to GxAudioTrack by passing id and sink add/remove calls on to the
 * wrapped track.
 */
package com.weldelix.zalrelin_cloud.rtc

import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink

class GxRemoteAudioTrack(audioTrack: AudioTrack) : GxAudioTrack {

    private var audioTrack: AudioTrack? = audioTrack

    /**
     * If the track reference is null, id returns an empty string and the sink calls do nothing.
     */
    override fun id(): String = audioTrack?.id() ?: ""

    override fun addSink(sink: AudioTrackSink?) {
        audioTrack?.addSink(sink)
    }

    override fun removeSink(sink: AudioTrackSink) {
        audioTrack?.removeSink(sink)
    }
}

package com.weldelix.zalrelin_cloud.rtc

import org.webrtc.AudioTrackSink

/** An audio track, local or remote, that PCM sinks can be attached to. */
interface GxAudioTrack {
    fun id(): String
    fun addSink(sink: AudioTrackSink?)
    fun removeSink(sink: AudioTrackSink)
}

/*
 * Forwards sink registration and the id to the wrapped plugin LocalAudioTrack, turning a null id
 * into an empty string for the GxAudioTrack interface.
 */
package com.weldelix.zalrelin_cloud.rtc

import com.cloudwebrtc.webrtc.audio.LocalAudioTrack
import org.webrtc.AudioTrackSink

/** adapts the plugin's [LocalAudioTrack] to [GxAudioTrack] */
internal class GxLocalAudioTrack(private var localAudioTrack: LocalAudioTrack) : GxAudioTrack {
  override fun addSink(sink: AudioTrackSink?) = localAudioTrack.addSink(sink)
  override fun id(): String = localAudioTrack.id() ?: ""
  override fun removeSink(sink: AudioTrackSink) = localAudioTrack.removeSink(sink)
}

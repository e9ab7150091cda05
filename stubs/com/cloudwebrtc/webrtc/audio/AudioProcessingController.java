// Stand-in for the flutter_webrtc plug-in (com.cloudwebrtc.webrtc.audio.AudioProcessingController):
// the capture post-processing chain of the audio device.
package com.cloudwebrtc.webrtc.audio;

public class AudioProcessingController {
    public final AudioProcessingAdapter capturePostProcessing = new AudioProcessingAdapter();
}

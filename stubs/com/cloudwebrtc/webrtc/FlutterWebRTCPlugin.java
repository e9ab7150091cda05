// Stand-in for the flutter_webrtc plug-in (com.cloudwebrtc.webrtc.FlutterWebRTCPlugin): the shared
// instance (null until that plug-in is registered) and its audio processing controller.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;

public class FlutterWebRTCPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;
    private final AudioProcessingController audioProcessingController = new AudioProcessingController();

    public AudioProcessingController getAudioProcessingController() { return audioProcessingController; }
}

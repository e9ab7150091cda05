// Stand-in for WebRTC (org.webrtc.audio.JavaAudioDeviceModule): the audio device module with its
// capture (audioInput) and playout (audioOutput) halves, as the webrtc-sdk build exposes them.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public final WebRtcAudioRecord audioInput = new WebRtcAudioRecord();
    public final WebRtcAudioTrack audioOutput = new WebRtcAudioTrack();

    public static Builder builder(Context context) {
        return new Builder();
    }

    public void setMicrophoneMute(boolean mute) {
        audioInput.setMicrophoneMute(mute);
    }

    /** Frees the native module; the stand-in holds nothing native. */
    public void release() {}

    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}

// Stand-in for WebRTC (org.webrtc.audio.WebRtcAudioTrack): the playout half of the audio device
// module; only the state that the app reads and sets.
package org.webrtc.audio;

import android.media.AudioTrack;

class WebRtcAudioTrack {
    private boolean useLowLatency;
    private AudioTrack audioTrack;
}

// Stand-in for WebRTC (org.webrtc.MediaStreamTrack): a track id and its enabled state.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    public MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** Frees the native track; the stand-in holds nothing native. */
    public void dispose() {}
}

// Stand-in for WebRTC (org.webrtc.YuvConverter): the texture-to-I420 converter a texture buffer
// hands its conversions to; it keeps only whether it was released.
package org.webrtc;

public class YuvConverter {
    private boolean released;

    public void release() { released = true; }

    public boolean isReleased() { return released; }
}

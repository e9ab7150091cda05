// Stand-in for the WebRTC plug-in's method handler (app/webview/callbacks/WebViewCallbackTask kind 2):
// [a] adds a track to a peer connection's stream; each added track is kept by its id.
package com.cloudwebrtc.webrtc

import org.webrtc.MediaStreamTrack

class MethodCallHandlerImpl {
    val tracks = LinkedHashMap<String, Triple<String?, String?, MediaStreamTrack?>>()

    companion object {
        @JvmStatic
        fun a(handler: MethodCallHandlerImpl?, streamId: String?, peerId: String?, track: MediaStreamTrack?, trackId: String?) {
            handler?.tracks?.put(trackId ?: "", Triple(streamId, peerId, track))
        }
    }
}

// Stand-in for the flutter_webrtc plug-in (com.cloudwebrtc.webrtc.FlutterWebRTCPlugin): the shared
// instance (null until that plug-in is registered), its audio processing controller, its peer
// connection factory and local media streams. On its channel "FlutterWebRTC.Method",
// createLocalMediaStream makes a stream and answers {streamId}; other methods are not implemented.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

public class FlutterWebRTCPlugin implements FlutterPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;
    private final AudioProcessingController audioProcessingController = new AudioProcessingController();
    private final Map<String, MediaStream> localStreams = new ConcurrentHashMap<>();
    private PeerConnectionFactory peerConnectionFactory;
    private MethodChannel channel;

    public AudioProcessingController getAudioProcessingController() { return audioProcessingController; }

    public PeerConnectionFactory getPeerConnectionFactory() { return peerConnectionFactory; }

    /** The local stream with that id; the peer connection id is not used for local streams. */
    public MediaStream getStreamForId(String id, String peerConnectionId) { return localStreams.get(id); }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        sharedSingleton = this;
        peerConnectionFactory = new PeerConnectionFactory();
        channel = new MethodChannel(binding.getBinaryMessenger(), "FlutterWebRTC.Method");
        channel.setMethodCallHandler((call, result) -> {
            if ("createLocalMediaStream".equals(call.method)) {
                String streamId = UUID.randomUUID().toString();
                localStreams.put(streamId, new MediaStream(streamId));
                result.success(Collections.singletonMap("streamId", streamId));
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        localStreams.clear();
        peerConnectionFactory = null;
        if (sharedSingleton == this) sharedSingleton = null;
    }
}

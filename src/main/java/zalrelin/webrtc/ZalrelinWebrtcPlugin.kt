/*
 * Publishes the effects camera as a flutter_webrtc video track through a method channel. When
 * attached to the engine, the plugin installs an EGL context provider and becomes the channel's
 * handler. An attach call checks the steps in order: an active effects holder, the streamId, the
 * WebRTC plugin, the stream, the factory and the engine GL context. The first missing one is
 * reported as an error. It then builds a source, a track and a CameraFrameCapturer and hands the
 * capturer to the holder. A detach call passes null to the holder, and any exception is returned
 * as E_INTERNAL.
 */
package zalrelin.webrtc

import android.opengl.EGLContext
import app.bridge.ProviderFactory
import app.effects.Session
import app.effects.EffectsRegistry
import app.effects.ProviderHolder
import app.effects.FaceEffectsPlugin
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * Publishes the effects camera output as a video track on a flutter_webrtc media stream.
 */
class ZalrelinWebrtcPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * This is assigned only in onAttachedToEngine, so a detach that comes before it would throw.
     */
    private lateinit var channel: MethodChannel
    private var engine: FlutterEngine? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        engine = binding.flutterEngine
        // The provider calls a new ProviderFactory(2) each time it is asked and casts the result
        // to a nullable EGLContext.
        ProviderHolder.factory = { ProviderFactory(2).invoke() as EGLContext? }
        channel = MethodChannel(binding.binaryMessenger, "zalrelin_effects_webrtc").apply {
            setMethodCallHandler(this@ZalrelinWebrtcPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        engine = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "attach" -> attach(call, result)
                "detach" -> {
                    // Detach reports success even when no session holder exists.
                    val holder = EffectsRegistry.list.firstNotNullOfOrNull { it.session?.holder }
                    holder?.attachCapturer(null)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Every Throwable, including failed casts, becomes E_INTERNAL with a message in the
            // form Type: message.
            result.error("E_INTERNAL", "${t.javaClass.simpleName}: ${t.message}", null)
        }
    }

    fun attach(call: MethodCall, result: MethodChannel.Result) {
        val holder = EffectsRegistry.list
            .firstNotNullOfOrNull { it.session?.holder }
        if (holder == null) {
            result.error("E_NOT_STARTED", "start the ZalrelinCamera first", null)
            return
        }
        val streamId = call.argument<String>("streamId") ?: run {
            result.error("E_ARGS", "streamId missing", null); return
        }
        // A missing textureFrames argument defaults to false.
        val textureFrames = call.argument<Boolean>("textureFrames") ?: false

        // The plugin registered on this engine is preferred, and the shared singleton is the
        // fallback.
        val reg = engine?.plugins?.get(FlutterWebRTCPlugin::class.java)
        val wrtc = (reg as? FlutterWebRTCPlugin) ?: FlutterWebRTCPlugin.sharedSingleton
        if (wrtc == null) {
            result.error("E_WEBRTC", "flutter_webrtc not initialised", null); return
        }
        val mediaStream = wrtc.getStreamForId(streamId, "")
        if (mediaStream == null) {
            result.error("E_WEBRTC", "stream $streamId not found", null); return
        }
        val factory = wrtc.peerConnectionFactory
        if (factory == null) {
            result.error("E_WEBRTC", "no PeerConnectionFactory", null); return
        }

        // The engine GL context, only while the holder's session is still the plugin's current one.
        val plugin = holder.b as FaceEffectsPlugin
        val currentSession = holder.c as Session?
        val session = plugin.session?.takeIf { it === currentSession }
        val eglContext = if (session != null) {
            // The context is produced by ProviderFactory(1) on the session worker's render thread.
            session.worker.runOnRenderThread<EGLContext>(ProviderFactory(1))
        } else {
            null
        }
        if (eglContext == null) {
            result.error("E_GL", "no engine context", null); return
        }

        val source = factory.createVideoSource(/*isScreencast*/ false, /*alignTimestamps*/ false)
        // Each attach creates a new track id, zalrelin- followed by a random UUID, so repeated
        // attaches do not collide.
        val trackId = "zalrelin-" + UUID.randomUUID()
        val videoTrack = factory.createVideoTrack(trackId, source)

        val capturerObserver = source.capturerObserver
        // The constructor blocks for up to three seconds while its handler thread sets up GL.
        val frameCapturer = CameraFrameCapturer(
            capturerObserver, eglContext, textureFrames,
        )

        // The observer is told capture has started before the track joins the stream.
        source.capturerObserver.onCapturerStarted(true)
        mediaStream.addTrack(videoTrack)

        // If the holder refuses the capturer, everything is undone in reverse: the capturer stops,
        // then the track is removed and disposed, and then the source is disposed.
        if (!holder.attachCapturer(frameCapturer)) {
            frameCapturer.stop()
            mediaStream.removeTrack(videoTrack); videoTrack.dispose(); source.dispose()
            result.error("E_NOT_STARTED", "the camera stopped", null); return
        }
        // The caller receives only the id of the new track.
        result.success(
            mapOf(
                "trackId" to videoTrack.id(),
            ),
        )
    }

}

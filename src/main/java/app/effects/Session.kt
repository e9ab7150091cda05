package app.effects

import android.graphics.Bitmap
import app.render.EglWorker
import app.render.FrameRenderer
import app.render.Look
import com.google.android.gms.internal.auth.c0_2
import io.flutter.view.TextureRegistry

/**
 * One started camera: the engine (renderer and its render-thread worker), the camera with its
 * face exposure, the preview texture, and the look with the adjustments Dart has set on it.
 * EngineStarter builds it; FaceEffectsPlugin.stopStream tears it down.
 */
class Session(
    val plugin: FaceEffectsPlugin,
    val renderer: FrameRenderer,
    val worker: EglWorker,
    val exposure: FaceExposureController,
    val previewSurface: TextureRegistry.SurfaceProducer,
) {
    /** The base look, before adjustments, LUT and overlay. */
    var look: Look? = null
    var overlay: Look? = null
    val toneValues = HashMap<String, Float>()
    val regionValues = HashMap<String, Float>()
    val reshapeValues = HashMap<String, Float>()
    var lipTintColor: FloatArray? = null
    var blushColor: FloatArray? = null
    var lutBitmap: Bitmap? = null
    var lutName: String? = null
    /** Where rendered frames are published (the WebRTC capturer), when one is attached. */
    var capturer: FrameSource? = null
    var streaming = true
        private set
    /** What the WebRTC plug-in attaches its capturer through: this session of [plugin]. */
    val holder = c0_2(0, plugin, this)
    var debugLog = false

    fun currentRenderer(): FrameRenderer = renderer

    /** Turns publishing to the capturer on or off and rebinds the renderer's sinks. */
    fun setStreaming(on: Boolean) {
        streaming = on
        renderer.streaming = on
        FaceEffectsPlugin.bindStreamSinks(this)
    }

    /** Sets the LUT: "none", a named asset LUT, or a 512x512 HALD PNG given as [bytes]; null and null clears it. */
    fun setLut(name: String?, bytes: ByteArray?) {
        LazyFactory(name, this, bytes, plugin, 0).invoke()
    }

    fun clearOverlay() {
        overlay = null
    }

    /** Nothing is derived from the adjustments outside buildLook, which reads them on every rebuild. */
    fun updateDerived() {
    }

    /** Face exposure follows the plug-in's faceExposure setting. */
    fun syncExposure() {
        exposure.setRunning(plugin.faceExposure)
    }
}

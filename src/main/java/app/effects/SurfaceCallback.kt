package app.effects

import app.render.EglWorker
import app.render.FrameRenderer

import io.flutter.view.TextureRegistry

/**
 * The preview texture's producer callback. When the engine hands a new surface back, it is attached
 * to the renderer on the worker at the preview size, as EngineStarter does at start.
 */
class SurfaceCallback(private val worker: EglWorker, private val renderer: FrameRenderer, private val handle: TextureRegistry.SurfaceProducer, private val width: Int, private val height: Int) : TextureRegistry.SurfaceProducer.Callback {
    override fun onSurfaceAvailable() {
        worker.submit { renderer.attachSurface(handle, width, height) }
    }

    override fun onSurfaceCleanup() {
    }
}

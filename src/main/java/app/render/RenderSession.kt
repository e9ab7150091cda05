package app.render

/** A created engine: the renderer and the worker that owns its render thread and EGL context. */
class RenderSession(val renderer: FrameRenderer, val worker: EglWorker) {
}

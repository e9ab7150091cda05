package app.render

/** CaptureStats' per-report hook ([kind] 0): starts the renderer's next interval of detection counts. */
class ResourceLoader(val renderer: FrameRenderer, val kind: Int) : StatsSnapshot {
    override fun invoke() {
        renderer.detectCount = 0
    }
}

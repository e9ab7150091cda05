package app.render

/** Detector settings. In LIGHT mode the full model re-runs every [refreshIntervalFrames] frames; 0 turns that off. */
object MediaPipeConfig {
    @Volatile
    @JvmStatic
    var refreshIntervalFrames = 0
}

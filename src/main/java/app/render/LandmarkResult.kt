package app.render

/** Performance mode of the tracker and renderer; Dart names it in lower case. */
enum class LandmarkResult { QUALITY, AUTO, SAVER }

package app.render

/** Which landmark model the detector runs: LIGHT (face_landmark.tflite, refined by the full model) or FULL. */
enum class LightingMode { LIGHT, FULL }

package app.render

/** Which camera a session uses. */
enum class CameraLens { FRONT, BACK }

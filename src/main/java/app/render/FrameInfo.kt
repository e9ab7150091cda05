package app.render

/**
 * One rendered frame handed to a texture sink: the GL texture with its size, its capture time and
 * the GL sync object that signals when rendering into the texture has finished.
 */
class FrameInfo(
    val textureId: Int,
    val width: Int,
    val height: Int,
    val timestampNs: Long,
    val fence: Long,
)

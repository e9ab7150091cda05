package app.render

/**
 * A sticker layer as StickerRenderer draws it: its mip levels (base first) and its placement. A
 * "face" layer is anchored on three landmarks; any other kind is placed by its offsets on the frame.
 */
class Layer2(
    val items: List<RgbaImage>,
    val kind: String,
    val alpha: Float,
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val rotation: Float,
    val landmarkIndices: IntArray,
)

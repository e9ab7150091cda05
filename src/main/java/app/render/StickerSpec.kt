package app.render

/** Sticker entry of the effect model. */
class StickerSpec(
    val file: String,
    val label: String?,
    val indices: IntArray?,
    val weights: DoubleArray?,
    val scale: Double,
    val offsetX: Double,
    val offsetY: Double
)

package app.render

/** Per-region strengths of a look and its lip-tint and blush colours (red, green, blue in 0..1). */
class RegionParams(
    var teeth: Float, var lipTint: Float, var blush: Float, var underEye: Float, var eyeBright: Float,
    var lipTintRed: Float, var lipTintGreen: Float, var lipTintBlue: Float,
    var blushRed: Float, var blushGreen: Float, var blushBlue: Float,
)

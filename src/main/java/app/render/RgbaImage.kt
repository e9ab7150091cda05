package app.render

/** A decoded image: [pixels] holds width * height RGBA bytes, row by row. */
class RgbaImage(val width: Int, val height: Int, val pixels: ByteArray)

package app.render

/** A layer's texture file, blend mode and opacity; the name is not kept. */
class LayerSpec(name: String?, val file: String, val blend: String, val opacity: Double)

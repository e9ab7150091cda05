package app.render

/** Material settings of a model. */
class ItemGeometry(
    val baseColorFactor: DoubleArray = doubleArrayOf(1.0, 1.0, 1.0, 1.0),
    val metallic: Double = 1.0,
    val roughness: Double = 1.0,
    val textureIndex: Int = -1,
    val alphaMode: String = "OPAQUE",
    val alphaCutoff: Double = 0.5,
    val doubleSided: Boolean = false,
    val emissiveFactor: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0)
)

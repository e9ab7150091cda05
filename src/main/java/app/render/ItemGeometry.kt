package app.render

/** Material settings of a model. */
class ItemGeometry(
    val baseColor: DoubleArray? = doubleArrayOf(1.0, 1.0, 1.0, 1.0),
    val roughness: Double = 1.0,
    val metallic: Double = 1.0,
    val cullMode: Int = -1,
    val alphaMode: String = "OPAQUE",
    val alphaCutoff: Double = 0.5,
    val doubleSided: Boolean = false,
    val emissiveColor: DoubleArray? = doubleArrayOf(0.0, 0.0, 0.0)
)

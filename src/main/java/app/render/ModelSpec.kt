package app.render

/** 3D-model entry of the effect model. */
class ModelSpec(
    val file: String,
    val anchor: String,
    val position: DoubleArray?,
    val offset: DoubleArray?,
    val duration: Double,
    val event: String,
    val action: String,
    val target: String?,
    val loop: Boolean
)

package app.render

/** Vector helpers of the face warp. */
object VectorMath {
    /** (a · b + c) · scale: a two-term dot product (the second term given as c), scaled. */
    fun dotScale(a: Double, b: Double, c: Double, scale: Double): Double = (a * b + c) * scale
}

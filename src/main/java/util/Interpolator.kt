package util

/** Interpolation helpers. */
object Interpolator {
    /** (a − b) · t + c; with c = b, the point a fraction t of the way from b to a. */
    @JvmStatic
    fun mix(a: Double, b: Double, t: Double, c: Double): Double = (a - b) * t + c
}

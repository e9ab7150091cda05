/*
 * Derives two scaled distances from a flat point array of x,y pairs, after computeFaceMetrics has
 * filled out; false from that call returns false at once. Each distance measures a point against
 * the midpoint of two others, along the unit direction from a second midpoint to the first, and
 * divides it by the span between two further points.
 */
package app.render

import kotlin.math.hypot

object FaceMetrics {

    /**
     * Position of value between low and high, clamped to 0..1; e.g. value 5 with low 0 and high 10
     * gives 0.5, and value 12 gives 1.0.
     */
    fun clampedRatio(value: Double, low: Double, high: Double): Double =
        minOf(1.0, maxOf(0.0, (value - low) / (high - low)))

    fun computeSlopes(px: FloatArray, out: DoubleArray): Boolean {
        if (!computeFaceMetrics(px, out)) return false
        val faceWidth = hypot(px[789] - px[99].toDouble(), px[790] - px[100].toDouble())
        val avgBrowX = (px[39].toDouble() + px[42]) * 0.5; val avgBrowY = (px[40].toDouble() + px[43]) * 0.5
        val avgEyeX = (px[99].toDouble() + px[789]) * 0.5; val avgEyeY = (px[100].toDouble() + px[790]) * 0.5
        val eyeDx = avgBrowX - avgEyeX; val eyeDy = avgBrowY - avgEyeY
        val eyeDist = hypot(eyeDx, eyeDy)
        // Written as !(x > 0.001) so a NaN distance also returns false, and out[4] and out[5] are
        // then not written.
        if (!(eyeDist > 0.001)) return false
        val nx = eyeDx / eyeDist; val ny = eyeDy / eyeDist
        out[4] = ((avgBrowX - px[183]) * nx + (avgBrowY - px[184]) * ny) / faceWidth
        out[5] = ((avgBrowX - px[873]) * nx + (avgBrowY - px[874]) * ny) / faceWidth
        return true
    }
}

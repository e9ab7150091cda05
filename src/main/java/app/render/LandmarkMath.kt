/*
 * Maps values onto a clamped 0..1 ratio and derives two normalized projections from flat x,y
 * landmark pairs.
 */
package app.render

import kotlin.math.max
import kotlin.math.min
import kotlin.math.hypot

internal object LandmarkMath {

    fun clampRatio(current: Double, limit: Double, value: Double): Double {
        // Linear position of current from limit to value, clamped: (0.10, 0.02, 0.18) gives 0.08 /
        // 0.16 = 0.5.
        return min(1.0, max(0.0, (current - limit) / (value - limit)))
    }

    fun computeLandmarkRatios(px: FloatArray, r: DoubleArray): Boolean {
        if (!GlUtil.fillSignals(px, r)) return false
        val faceWidth = hypot(px[789].toDouble() - px[99], px[790].toDouble() - px[100])
        val curX = (px[42].toDouble() + px[39]) * 0.5
        val curY = (px[43].toDouble() + px[40]) * 0.5
        val centerX = (px[789].toDouble() + px[99]) * 0.5
        val centerY = (px[790].toDouble() + px[100]) * 0.5
        var dx = curX - centerX
        var dy = curY - centerY
        val magX = hypot(dx, dy)
        // A near-zero direction length returns false, leaving r[4] and r[5] unwritten.
        if (magX > 1.0e-3) {
            dx /= magX
            dy /= magX
            // Each point's offset is projected onto the unit direction and divided by faceWidth.
            r[4] = (dx * (curX - px[183].toDouble()) + dy * (curY - px[184].toDouble())) / faceWidth
            r[5] = (dx * (curX - px[873].toDouble()) + dy * (curY - px[874].toDouble())) / faceWidth
            return true
        }
        return false
    }

}

/*
 * Converts between quaternions stored as (w, x, y, z) and 3x3 rotation matrices stored row-major
 * in nine-element arrays, writing into arrays the caller supplies. It also computes the smoothing
 * factor of a first-order low-pass filter.
 */
package app.render

import kotlin.math.sqrt

internal object RotationMath {
    fun quaternionToMatrix(q: DoubleArray, r: DoubleArray) {
        val w = q[0]; val x = q[1]; val y = q[2]; val z = q[3]
        r[0] = 1.0 - 2.0 * (y * y + z * z)
        r[1] = 2.0 * (x * y - w * z)
        r[2] = 2.0 * (x * z + w * y)
        r[3] = 2.0 * (x * y + w * z)
        r[4] = 1.0 - 2.0 * (x * x + z * z)
        r[5] = 2.0 * (y * z - w * x)
        r[6] = 2.0 * (x * z - w * y)
        r[7] = 2.0 * (y * z + w * x)
        r[8] = 1.0 - 2.0 * (x * x + y * y)
    }

    /**
     * The branch follows the trace or the largest diagonal entry, which keeps s well away from
     * zero. The identity matrix takes the first branch with s = 4 and gives (1, 0, 0, 0).
     */
    fun matrixToQuaternion(r: DoubleArray, o: DoubleArray) {
        val trace = r[0] + r[4] + r[8]
        if (trace > 0) {
            val s = 2 * sqrt(trace + 1.0)
            o[0] = 0.25 * s
            o[1] = (r[7] - r[5]) / s
            o[2] = (r[2] - r[6]) / s
            o[3] = (r[3] - r[1]) / s
        } else if (r[0] > r[4] && r[0] > r[8]) {
            val s = 2 * sqrt(1.0 + r[0] - r[4] - r[8])
            o[0] = (r[7] - r[5]) / s
            o[1] = 0.25 * s
            o[2] = (r[1] + r[3]) / s
            o[3] = (r[2] + r[6]) / s
        } else if (r[4] > r[8]) {
            val s = 2 * sqrt(1.0 + r[4] - r[0] - r[8])
            o[0] = (r[2] - r[6]) / s
            o[1] = (r[1] + r[3]) / s
            o[2] = 0.25 * s
            o[3] = (r[5] + r[7]) / s
        } else {
            val s = 2 * sqrt(1.0 + r[8] - r[0] - r[4])
            o[0] = (r[3] - r[1]) / s
            o[1] = (r[2] + r[6]) / s
            o[2] = (r[5] + r[7]) / s
            o[3] = 0.25 * s
        }
    }

    /**
     * Returns 2*pi*cutoff*dt divided by one plus that product, so cutoff 1 and dt 1/60 give about
     * 0.095.
     */
    fun lowPassAlpha(cutoff: Double, dt: Double): Double {
        val ratio = 1.0 / (cutoff * 6.283185307179586 * dt)
        return 1.0 / (ratio + 1.0)
    }
}

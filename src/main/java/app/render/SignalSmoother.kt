/*
 * Maps six raw signals to 0..1 outputs, scoring sig[3] by its rise over a slowly following
 * baseline. The same out array is returned on every call.
 */
package app.render

import mathutil.IndexMath

internal class SignalSmoother {
    private val out = DoubleArray(6)
    private var lastValue = 0.0
    private var started = false
    fun smooth(sig: DoubleArray, activated: Boolean, deltaUs: Double): DoubleArray {
        if (!activated) {
            out.fill(0.0)
            lastValue = 0.0
            started = false
            return out
        }
        // Seeding on the first active call makes the first velocity 0.
        if (!started) {
            lastValue = sig[3]
            started = true
        }

        val headVelocity = sig[3] - lastValue

        out[0] = LandmarkMath.clampRatio(sig[0], 0.02, 0.18)

        out[1] = 1.0 - LandmarkMath.clampRatio(sig[2], 0.04, 0.07)

        out[2] = 1.0 - LandmarkMath.clampRatio(sig[1], 0.04, 0.07)

        out[3] = LandmarkMath.clampRatio(headVelocity, 0.0, 0.12)

        out[4] = LandmarkMath.clampRatio(sig[5], 0.0, 0.08)

        out[5] = LandmarkMath.clampRatio(sig[4], 0.0, 0.08)

        // Rises of 0.03 or more leave the baseline alone; k is 1 - e^-1 ≈ 0.632 when deltaUs is
        // 2000.
        if (headVelocity < 0.03) {
            val k = 1.0 - StrictMath.exp(-deltaUs / 2000.0)
            lastValue = IndexMath.blend(sig[3], lastValue, k, lastValue)
        }
        return out
    }
}

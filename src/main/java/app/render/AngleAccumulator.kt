package app.render

/**
 * Accumulates a rotation angle (degrees) across successive 3×3 rotation matrices.
 */
internal class AngleAccumulator {
    private var initialized = false
    private var accumulatedAngle = 0.0
    private val previous = DoubleArray(9)

    /** Adds the angle between the previously-seen matrix and [m], taken from their first and
     *  third columns against [m]'s third column, to the running total in degrees. Returns the
     *  new total. */
    fun accumulate(m: DoubleArray): Double {

        if (initialized) {
            val aPrev = previous
            val y = aPrev[0]*m[2] + aPrev[3]*m[5] + aPrev[6]*m[8]
            val x = aPrev[2]*m[2] + aPrev[5]*m[5] + aPrev[8]*m[8]
            accumulatedAngle += Math.toDegrees(StrictMath.atan2(y, x))
        }

        System.arraycopy(m, 0, previous, 0, 9)
        initialized = true
        return accumulatedAngle
    }

    fun reset() { initialized = false; accumulatedAngle = 0.0 }
}

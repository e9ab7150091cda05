package app.render

import android.util.Log
import java.util.Locale
import kotlin.math.atan2

/** Diagnostics of the face detector: its log, the rotated face rectangle and the eye rings. */
object Diag {
    /**
     * Eye contour landmarks around iris centres 468 and 473, the same lists as ExpressionDetector's
     * LEFT_EYE_IDX and RIGHT_EYE_IDX.
     */
    @JvmField
    val leftEyeRing = intArrayOf(33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246)
    @JvmField
    val rightEyeRing = intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466)

    @JvmStatic
    fun log(level: Int, format: String, value: Any?) {
        Log.println(if (level > 1) Log.INFO else Log.DEBUG, "Diag", String.format(Locale.ROOT, format, value))
    }

    /**
     * The box ([left], [top]) - ([right], [bottom]) as a rectangle around its centre, turned by the
     * angle of the line from ([ax], [ay]) to ([bx], [by]).
     */
    @JvmStatic
    fun rotatedRect(left: Float, top: Float, right: Float, bottom: Float, ax: Float, ay: Float, bx: Float, by: Float): DirectRoi =
        DirectRoi((left + right) / 2f, (top + bottom) / 2f, right - left, bottom - top, atan2(by - ay, bx - ax))
}

/*
 * Holds canonical 3D points read from JSON and projects them through a rotation, a translation and
 * a pinhole focal length into pixel positions. For each point it writes the offset of that
 * projection from the matching 2D landmark. The constructor copies the coordinates once, so
 * projectPoints can run every frame with a new pose. rotateAxis updates a rotation matrix in place
 * between those calls.
 */
package app.render

import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.sin

class PointProjector(
    canonJson: String,
    indices: IntArray) {

    private val count = indices.size

    /**
     * Canonical x, y, z for each point, three doubles per point, filled once in init.
     */
    private val points3d = DoubleArray(count * 3)
    private val weights = DoubleArray(count * 12)
    private val projected = DoubleArray(count * 2)
    private val A = DoubleArray(36)
    private val Atb = DoubleArray(6)
    private val delta = DoubleArray(6)
    private val rotation = DoubleArray(9)
    private val translation = DoubleArray(3)

    init {
        // The "xyz" array is flat with three numbers per landmark, so coordinate j of landmark n
        // sits at n * 3 + j. Point i takes landmark IndexTable.landmarkIndices[i], and the indices
        // argument only sets how many points are read.
        val filtered = JSONObject(canonJson).getJSONArray("xyz")
        for (i in indices.indices) {
            for (j in 0 until 3) {
                points3d[i * 3 + j] = filtered.getDouble(IndexTable.landmarkIndices[i] * 3 + j)
            }
        }
    }

    fun projectPoints(
        rot: DoubleArray, tr: DoubleArray, scale: Double, focal: Double,
        width: Int, height: Int, lm: FloatArray, out: DoubleArray, outOffset: Int) {
        for (i in 0 until count) {
            val i3 = i * 3
            val x0 = points3d[i3];
            val y0 = points3d[i3 + 1];
            val z0 = points3d[i3 + 2]

            // rot is read as a row-major 3x3 matrix: entries 3r..3r+2 yield output component r,
            // which applyScaleBias combines with z0 and scale before the translation is added.
            val sx = applyScaleBias(rot[2], z0, rot[1] * y0 + rot[0] * x0, scale) + tr[0]
            val sy = applyScaleBias(rot[5], z0, rot[4] * y0 + rot[3] * x0, scale) + tr[1]
            val sz = applyScaleBias(rot[8], z0, rot[7] * y0 + rot[6] * x0, scale) + tr[2]

            // Depth is the negated camera z, so points in front have negative sz; e.g. sx 1, sz -2
            // and focal 500 land 250 px right of the image centre.
            val invZ = -sz
            val i2 = i * 2 + outOffset
            // Each output pair is the projected pixel minus the landmark pixel (landmarks have
            // stride 3). Image y grows downward, so sy is subtracted from height / 2. out needs
            // outOffset + 2 * count slots.
            out[i2] = sx * focal / invZ + width / 2.0 - lm[IndexTable.landmarkIndices[i] * 3]
            out[i2 + 1] = height / 2.0 - sy * focal / invZ - lm[IndexTable.landmarkIndices[i] * 3 + 1]
        }
    }

    companion object {
        /**
         * Mixes rows (axis+1)%3 and (axis+2)%3 of row-major m in place, which left-multiplies m by
         * a rotation of angle about that axis. For axis 2, rows 0 and 1 mix, and angle 0 leaves m
         * unchanged.
         */
        fun rotateAxis(axis: Int, angle: Double, m: DoubleArray) {
            val c = cos(angle); val s = sin(angle)
            val a1 = (axis + 1) % 3; val a2 = (axis + 2) % 3
            for (k in 0 until 3) {
                val i = a1 * 3 + k; val j = a2 * 3 + k
                val vi = m[i]; val vj = m[j]
                m[i] = c * vi - s * vj; m[j] = s * vi + c * vj
            }
        }
    }
}

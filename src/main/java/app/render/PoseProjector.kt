/*
 * Holds canonical 3D points for a mesh subset and projects them, through rotation, translation,
 * scale and a pinhole focal length, into residuals against observed points. Buffers are sized for
 * a six-parameter solve: two residuals and twelve Jacobian entries per point, a 6x6 normal matrix,
 * and six-element gradient and step.
 */
package app.render

import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.sin

class PoseProjector(canonJson: String, indices: IntArray) {
    @JvmField val pointCount = indices.size

    @JvmField val canon = DoubleArray(pointCount * 3)

    @JvmField val jacobian = DoubleArray(pointCount * 12)

    @JvmField val residuals = DoubleArray(pointCount * 2)

    @JvmField val normalMatrix = DoubleArray(36)

    @JvmField val gradient = DoubleArray(6)

    @JvmField val step = DoubleArray(6)

    @JvmField val rotationMatrix = DoubleArray(9)

    @JvmField val translationVector = DoubleArray(3)

    init {
        val xyz = JSONObject(canonJson).getJSONArray("xyz")
        for (i in 0 until pointCount) {
            for (axis in 0 until 3) {
                // xyz is flat, with three doubles per vertex, read at vertex
                // MeshIndices.subset[i].
                canon[i * 3 + axis] = xyz.getDouble(MeshIndices.subset[i] * 3 + axis)
            }
        }
    }

    fun projectPoints(
        rotation: DoubleArray,
        translation: DoubleArray,
        scale: Double,
        focalLength: Double,
        imageWidth: Int,
        imageHeight: Int,
        destOrigin: FloatArray,
        dest: DoubleArray,
        offset: Int
    ) {
        for (i in 0 until pointCount) {
            val sx = canon[i * 3]
            val sy = canon[i * 3 + 1]
            val sz = canon[i * 3 + 2]
            val px = GlUtil.mulAddScale(rotation[2], sz, rotation[0] * sx + rotation[1] * sy, scale) + translation[0]
            val py = GlUtil.mulAddScale(rotation[5], sz, rotation[3] * sx + rotation[4] * sy, scale) + translation[1]
            val pz = -(GlUtil.mulAddScale(rotation[8], sz, rotation[6] * sx + rotation[7] * sy, scale) + translation[2])

            // dest is written two values per point from offset, while destOrigin is read three per
            // vertex.
            val offs = offset + i * 2
            val h = MeshIndices.subset[i] * 3
            // Depth is negated before the divide and y is flipped about the centre. With
            // focalLength 500, px 0.1, pz 1 and width 640, x is 370 minus the observed x.
            dest[offs] = focalLength * px / pz + (imageWidth / 2.0) - destOrigin[h]
            dest[offs + 1] = (imageHeight / 2.0) - (focalLength * py / pz) - destOrigin[h + 1]
        }
    }

    companion object {
        @JvmStatic
        fun rotateAboutAxis(axis: Int, angle: Double, dest: DoubleArray) {
            val c = cos(angle)
            val s = sin(angle)
            val a1 = (axis + 1) % 3
            val a2 = (axis + 2) % 3
            for (i in 0 until 3) {
                val i1 = a1 * 3 + i
                val i2 = a2 * 3 + i
                val v1 = dest[i1]
                val v2 = dest[i2]
                // Rotates rows (axis+1)%3 and (axis+2)%3 of the row-major 3x3 in place, reading
                // both old values before writing; axis 2 mixes rows 0 and 1.
                dest[i1] = (c * v1) - (s * v2)
                dest[i2] = (c * v2) + (s * v1)
            }
        }
    }
}

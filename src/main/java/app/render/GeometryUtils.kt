package app.render

/**
 * Geometry helpers: landmark coordinate projection, normalization and convex hulls.
 */
internal object GeometryUtils {

    /** One chain of a monotone-chain hull: removes the last point while the turn's cross product
     *  is not positive. */
    internal fun halfHull(points: List<MeshPoint>): ArrayList<MeshPoint> {
        val hull = ArrayList<MeshPoint>()
        for (p in points) {
            while (hull.size >= 2) {
                val o = hull[hull.size - 2]
                val a = hull[hull.size - 1]
                val cross = (a.u - o.u) * (p.v - o.v) - (a.v - o.v) * (p.u - o.u)
                if (cross <= 0f) hull.removeAt(hull.size - 1) else break
            }
            hull.add(p)
        }
        return hull
    }

    internal fun transformPoint(
        px: Float,
        py: Float,
        faceW: Float,
        faceH: Float,
        isFrontCamera: Boolean,
        rotationDegrees: Int,
        sensorOffset: Float,
        displayWidth: Float,
        scratchIn: FloatArray,
        cropT: Transform2D
    ) {
        var ex: Float
        val ey: Float
        when (rotationDegrees) {
            90 -> {
                ex = py / faceH
                if (!isFrontCamera) ex = 1f - ex
                ey = 1f - (px / faceW * faceH + sensorOffset) / displayWidth
            }
            180 -> {
                ex = if (sensorOffset == 0f) px / faceW else (sensorOffset + px) / displayWidth
                if (!isFrontCamera) ex = 1f - ex
                ey = py / faceH
            }
            270 -> {
                ex = py / faceH
                if (isFrontCamera) ex = 1f - ex
                ey = (px / faceW * faceH + sensorOffset) / displayWidth
            }
            else -> {
                ex = if (sensorOffset == 0f) px / faceW else (sensorOffset + px) / displayWidth
                if (isFrontCamera) ex = 1f - ex
                ey = 1f - py / faceH
            }
        }
        scratchIn[0] = (ex - cropT.x) / cropT.scaleX
        scratchIn[1] = (ey - cropT.y) / cropT.scaleY
    }

    internal fun normalizePixels(
        pixels: FloatArray,
        count: Int,
        originX: Float,
        originY: Float,
        sizeW: Float,
        sizeH: Float,
        scratchOut: FloatArray
    ) {
        for (i in 0 until count) {
            scratchOut[i * 2] = (pixels[i * 2] - originX) / sizeW * 2f - 1f
            scratchOut[i * 2 + 1] = (pixels[i * 2 + 1] - originY) / sizeH * 2f - 1f
        }
    }

    internal fun transformPixelAt(
        pixels: FloatArray, i: Int,
        faceW: Float, faceH: Float, isFrontCamera: Boolean,
        rotationDegrees: Int, sensorOffset: Float, displayWidth: Float,
        scratchIn: FloatArray, cropT: Transform2D
    ) {
        transformPoint(pixels[i * 3], pixels[i * 3 + 1], faceW, faceH,
            isFrontCamera, rotationDegrees, sensorOffset, displayWidth, scratchIn, cropT)
    }

    /** The 36-point face oval of the face-mesh landmarks, from the forehead (10); entries 8..28
     *  are the jaw line from one cheek (454) over the chin (152) to the other (234). */
    val BASE_INDICES = intArrayOf(
        10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377,
        152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109
    )
    val BASE_INDICES_SLICE = BASE_INDICES.copyOfRange(8, 29)
    // Nothing says which landmark lists these held, and no caller reads them.
    val SECONDARY_INDICES = intArrayOf()
    val TERTIARY_INDICES = intArrayOf()
    val OUTLINE_INDICES = intArrayOf()
    val INNER_INDICES = intArrayOf()
    val DETAIL_INDICES = intArrayOf()

    /** Convex hull of the points at [indices] (x divided by [fx], y by [fy]); returns the
     *  indices of the hull points. */
    internal fun convexHull(indices: IntArray, px: FloatArray, fx: Float, fy: Float): IntArray {
        val items = ArrayList<MeshPoint>(indices.size)
        for (idx in indices) {
            items.add(MeshPoint(idx, px[idx * 3] / fx, px[idx * 3 + 1] / fy))
        }
        items.sortWith(compareBy<MeshPoint>(PrimaryKeySelector, ColumnSelector))

        val lower = halfHull(items)
        val upper = halfHull(items.asReversed())
        lower.removeAt(lower.size - 1)
        upper.removeAt(upper.size - 1)
        lower.addAll(upper)
        return lower.asIterable().map { it.idx }.toIntArray()
    }

    internal fun getOutlineIndices(): IntArray = OUTLINE_INDICES
    internal fun getDetailIndices(): IntArray = DETAIL_INDICES
    internal fun getInnerIndices(): IntArray = INNER_INDICES
}

package app.render

/**
 * Geometry helpers: landmark coordinate projection, normalization and convex hulls.
 */
internal object GeometryUtils {

    /** One chain of a monotone-chain hull: removes the last point while the turn's cross product
     *  is not positive. */
    internal fun halfHull(points: List<HullPoint>): ArrayList<HullPoint> {
        val hull = ArrayList<HullPoint>()
        for (p in points) {
            while (hull.size >= 2) {
                val o = hull[hull.size - 2]
                val a = hull[hull.size - 1]
                val cross = (a.x - o.x) * (p.y - o.y) - (a.y - o.y) * (p.x - o.x)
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

    val BASE_INDICES = intArrayOf()
    val BASE_INDICES_SLICE = BASE_INDICES.copyOfRange(8, 29)
    val SECONDARY_INDICES = intArrayOf()
    val TERTIARY_INDICES = intArrayOf()
    val OUTLINE_INDICES = intArrayOf()
    val INNER_INDICES = intArrayOf()
    val DETAIL_INDICES = intArrayOf()

    /** Convex hull of the points at [indices] (x divided by [fx], y by [fy]); returns the
     *  indices of the hull points. */
    internal fun convexHull(indices: IntArray, px: FloatArray, fx: Float, fy: Float): IntArray {
        val items = ArrayList<HullPoint>(indices.size)
        for (idx in indices) {
            items.add(HullPoint(idx, px[idx * 3] / fx, px[idx * 3 + 1] / fy))
        }
        items.sortWith(compareBy<HullPoint>(PrimaryKeySelector, ColumnSelector))

        val lower = halfHull(items)
        val upper = halfHull(items.asReversed())
        lower.removeAt(lower.size - 1)
        upper.removeAt(upper.size - 1)
        lower.addAll(upper)
        return lower.asIterable().map { it.index }.toIntArray()
    }

    internal fun getOutlineIndices(): IntArray = OUTLINE_INDICES
    internal fun getDetailIndices(): IntArray = DETAIL_INDICES
    internal fun getInnerIndices(): IntArray = INNER_INDICES
}

/*
 * Holds fixed landmark index tables, with weight and flag arrays matched to them by position, and
 * the numeric helpers for a face warp. The helpers are smoothstep easing, a cap on displacement
 * strength that keeps mesh triangles from collapsing, an eye-line coordinate frame and adaptive
 * sample placement. computeBasis fills a FaceGeometry from a stride-3 landmark array, and
 * mapToBasis reads that geometry, so the basis must be computed before any point is mapped.
 * maxSafeScale works on separate stride-2 rest and displacement arrays with a flat list of index
 * triples. The object holds no mutable state of its own, and distributeSamples writes only into
 * buffers the caller supplies.
 */
package app.render

/** Face landmark index tables and numeric helpers for face warps. */
object FaceMath {
    internal val eyeCornerIndices = intArrayOf(33, 133, 263, 362)
    internal val leftBrowIndices = intArrayOf(46, 53, 52, 65, 55, 70, 63, 105, 66, 107)
    internal val rightBrowIndices = intArrayOf(276, 283, 282, 295, 285, 300, 293, 334, 296, 336)
    internal val browInnerIndices = intArrayOf(55, 285)
    /**
     * Two rows of six indices, one row per side of the face. templeWeights gives one weight per
     * column, so both rows share the same weights and each row must stay six entries long.
     */
    internal val templeIndices = arrayOf(
        intArrayOf(21, 162, 54, 103, 127, 67),
        intArrayOf(251, 389, 284, 332, 356, 297),
    )
    internal val templeWeights = doubleArrayOf(1.0, 1.0, 1.0, 0.6, 0.3, 0.3)
    internal val noseIndices = intArrayOf(5, 4, 1, 19, 94, 2, 44, 274, 45, 275, 129, 358, 98, 327, 64, 294, 48, 278)
    /**
     * Matched to noseIndices position by position, so both arrays must keep the same length of 18
     * and the same order.
     */
    internal val noseFlags = booleanArrayOf(
        false, false, false, true, true, true, false, false, false, false,
        true, true, true, true, true, true, true, true,
    )
    internal val noseTipIndices = intArrayOf(4, 1, 19, 44, 274, 45, 275)
    internal val noseAnchorIndices = intArrayOf(
        196, 419, 3, 248, 51, 281, 174, 399, 236, 456, 188, 412, 114, 343, 217, 437, 128, 357,
    )
    /**
     * Read alongside noseAnchorIndices by position; both arrays hold 18 entries.
     */
    internal val noseAnchorWeights = doubleArrayOf(
        1.0, 1.0, 1.0, 1.0, 0.7, 0.7, 0.6, 0.6, 0.4, 0.4,
        1.0, 1.0, 1.0, 1.0, 0.7, 0.7, 0.6, 0.6,
    )
    internal val nostrilIndices = intArrayOf(44, 274, 45, 275)
    /**
     * Holds exactly the same entries as noseAnchorIndices, but as a separate array.
     */
    internal val noseGuardIndices = intArrayOf(
        196, 419, 3, 248, 51, 281, 174, 399, 236, 456, 188, 412, 114, 343, 217, 437, 128, 357,
    )
    /**
     * Computed once, on first access. Kotlin's default lazy mode synchronizes that first
     * computation across threads.
     */
    internal val triangleIndices: IntArray by lazy {
        Delaunay.triangulate(0, 1, 2, 3, 5, 6, 7, 8, 9, 10)
    }
    internal val scaleRange = doubleArrayOf(1.15, 1.35)
    /**
     * The eight noseFlankIndices followed by three entries that also appear in noseBridgeIndices.
     */
    internal val noseSlimIndices = intArrayOf(129, 358, 98, 327, 64, 294, 48, 278, 2, 94, 19)
    /**
     * The leftBrowIndices entries followed by the rightBrowIndices entries, in the same order.
     */
    internal val browIndices = intArrayOf(
        46, 53, 52, 65, 55, 70, 63, 105, 66, 107,
        276, 283, 282, 295, 285, 300, 293, 334, 296, 336,
    )
    internal val noseBridgeIndices = intArrayOf(168, 6, 197, 195, 5, 4, 1, 19, 94, 2)
    internal val noseFlankIndices = intArrayOf(129, 358, 98, 327, 64, 294, 48, 278)
    internal val foreheadIndices = intArrayOf(10, 67, 103, 109, 297, 332, 338)
    /**
     * One weight per foreheadIndices entry, matched by position; only the first index gets full
     * weight.
     */
    internal val foreheadWeights = floatArrayOf(1.0f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f)
    internal val chinIndices = intArrayOf(148, 152, 176, 377, 400)
    /**
     * One weight per chinIndices entry, matched by position; both arrays hold five entries.
     */
    internal val chinWeights = floatArrayOf(0.7f, 1.0f, 0.4f, 0.7f, 0.4f)

    // Cubic Hermite smoothstep of x between edge0 and edge1, clamped to [0, 1].
    internal fun smoothstep(edge0: Double, edge1: Double, x: Double): Double {
        // An x at or below edge0 gives 0, and an x at or above edge1 gives 1. Between them, t =
        // 0.5 gives (3 - 1) * 0.25 = 0.5.
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0.0, 1.0)
        return (3 - 2 * t) * (t * t)
    }

    // Largest factor in [0, 1] by which the displacements can be applied before the
    // area of any displaced triangle falls to minAreaRatio of its rest area.
    internal fun maxSafeScale(
        ident: FloatArray,
        disp: FloatArray,
        indices: IntArray,
        minAreaRatio: Double,
    ): Double {
        var i = 0
        var limit = 1.0
        // Indices are read in triples, and each triple names one triangle. A vertex index v reads
        // x at 2v and y at 2v + 1, in both ident and disp.
        while (i < indices.size) {
            val a = indices[i] * 2
            val b = indices[i + 1] * 2
            val c = indices[i + 2] * 2
            val dispAxFloat = disp[a]
            // A triangle whose three vertices do not move cannot change area, so it sets no bound
            // and is skipped.
            if (dispAxFloat == 0.0f && disp[a + 1] == 0.0f && disp[b] == 0.0f && disp[b + 1] == 0.0f &&
                disp[c] == 0.0f && disp[c + 1] == 0.0f
            ) {
                i += 3
                continue
            }
            val restAx = ident[a].toDouble()
            val restAy = ident[a + 1].toDouble()
            val e1x = ident[b] - restAx
            val e1y = ident[b + 1] - restAy
            val e2x = ident[c] - restAx
            val e2y = ident[c + 1] - restAy
            val dispAx = dispAxFloat.toDouble()
            val dispAy = disp[a + 1].toDouble()
            val u1x = disp[b] - dispAx
            val u1y = disp[b + 1] - dispAy
            val u2x = disp[c] - dispAx
            val u2y = disp[c + 1] - dispAy
            // det is twice the signed rest area. Triangles with near-zero rest area are left out
            // of the limit.
            val det = e1x * e2y - e1y * e2x
            i += 3
            if (Math.abs(det) > 1e-18) {
                // Area ratio along the displacement: quad * t^2 + lin * t + 1.
                val quad = (u1x * u2y - u1y * u2x) / det
                val lin = (u1x * e2y + (e1x * u2y - e1y * u2x) - u1y * e2x) / det
                val constant = 1.0 - minAreaRatio
                val root: Double
                // With no quadratic term, the ratio falls linearly. For lin = -1 and minAreaRatio
                // = 0.2, the constant is 0.8 and the root is 0.8, so limit drops to 0.8. A
                // non-negative lin never shrinks the area and sets no bound.
                if (Math.abs(quad) < 1e-15) {
                    root = if (lin < 0.0) -constant / lin else Double.POSITIVE_INFINITY
                } else {
                    val disc = lin * lin - 4 * quad * constant
                    if (disc >= 0.0) {
                        val sqrt = Math.sqrt(disc)
                        val r1 = (-lin - sqrt) / (2 * quad)
                        val r2 = (-lin + sqrt) / (2 * quad)
                        val lo = Math.min(r1, r2)
                        val hi = Math.max(r1, r2)
                        // The smallest positive root is where the area ratio first reaches
                        // minAreaRatio as t grows from 0. When there is no real or no positive
                        // root, this triangle sets no bound.
                        root = if (lo > 0.0) lo else if (hi > 0.0) hi else Double.POSITIVE_INFINITY
                    } else {
                        root = Double.POSITIVE_INFINITY
                    }
                }
                if (root < limit) {
                    // limit starts at 1, only ever decreases and never goes below 0. The result is
                    // therefore the tightest bound over all triangles.
                    limit = Math.max(0.0, root)
                }
            }
        }
        return limit
    }

    /**
     * Float version of smoothstep, with the same clamping. For example, t = 0.25 gives (3 - 0.5) *
     * 0.0625 = 0.15625.
     */
    internal fun smoothstepFloat(edge0: Float, edge1: Float, x: Float): Float {
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return (3.0f - t * 2.0f) * (t * t)
    }

    // Coordinate of x, y along the basis axis, in units of the basis length.
    internal fun mapToBasis(basis: FaceGeometry, x: Float, y: Float): Float {
        // Projects the point onto the unit vector (sine, cosine). After computeBasis, that vector
        // is perpendicular to the eye line and points towards the chin. Example: eyes at (0, 0)
        // and (10, 0) with the chin at (5, 20) give origin (5, 0), length 10, sine 0 and cosine 1,
        // so the chin maps to 20 / 10 = 2.
        return (basis.sine * (x - basis.originX) + basis.cosine * (y - basis.originY)) / basis.length
    }

    // Places count samples over [0, length] whose local spacing is about 0.037 * unit
    // inside [zoneStart, zoneEnd], 0.08 * unit inside [bandStart, bandEnd] and
    // 0.3 * unit elsewhere, by inverting a 512-point cumulative density.
    internal fun distributeSamples(
        length: Double,
        zoneStart: Double,
        zoneEnd: Double,
        bandStart: Double,
        bandEnd: Double,
        unit: Double,
        out: DoubleArray,
        count: Int,
        xs: DoubleArray,
        cdf: DoubleArray,
    ) {
        // The ramp sets how far each smoothstep transition reaches outside the edges of its
        // region.
        val ramp = 0.15 * unit
        var prevDensity = 0.0
        var k = 0
        while (k < 512) {
            val x = k * length / 511
            // inZone rises to 1 over [zoneStart - ramp, zoneStart] and falls back to 0 over
            // [zoneEnd, zoneEnd + ramp]. inBand does the same around the band.
            val inZone = smoothstep(zoneStart - ramp, zoneStart, x) * (1 - smoothstep(zoneEnd, zoneEnd + ramp, x))
            val inBand = (1 - smoothstep(bandEnd, bandEnd + ramp, x)) * smoothstep(bandStart - ramp, bandStart, x)
            // The constant equals 0.08 - 0.3, so spacing runs from 0.3 * unit outside the band to
            // 0.08 * unit inside it. The zone weight then pulls the spacing further towards 0.037
            // * unit, overriding the band.
            val spacing = -0.21999999999999997 * unit * inBand + 0.3 * unit
            val density = 1 / ((0.037 * unit - spacing) * inZone + spacing)
            xs[k] = x
            // A trapezoid-rule running integral of density. cdf is therefore non-decreasing, and
            // cdf[511] is the total weight.
            cdf[k] = if (k == 0) 0.0 else length / 511 * ((prevDensity + density) * 0.5) + cdf[k - 1]
            k++
            prevDensity = density
        }
        val total = cdf[511]
        var j = 0
        for (n in 0 until count) {
            // Targets are evenly spaced in cumulative density. Regions with 0.037 * unit spacing
            // therefore get about 0.3 / 0.037, roughly 8 times as many samples per length as the
            // 0.3 * unit regions. count must be at least 2 for this division.
            val target = n * total / (count - 1)
            // Targets grow with n, so j only moves forward and all samples are placed in one pass.
            // Stopping at 510 keeps j + 1 within the 512 entries.
            while (j < 510 && cdf[j + 1] < target) {
                j++
            }
            val next = j + 1
            val hi = cdf[next]
            val lo = cdf[j]
            val span = hi - lo
            // A flat cdf segment has span 0, so frac falls back to the start of the segment.
            val frac = if (span > 0.0) (target - lo) / span else 0.0
            val x0 = xs[j]
            val dx = xs[next] - x0
            out[n] = Math.min(1.0, Math.max(0.0, frac)) * dx + x0
        }
        // The endpoints are pinned exactly, so rounding cannot leave the first or last sample away
        // from 0 or length.
        out[0] = 0.0
        out[count - 1] = length
    }

    // Fills out from landmarks 33 and 263 (eye corners) and 152 (chin), stored at
    // stride 3 in px; the axis is oriented to point towards the chin.
    internal fun computeBasis(px: FloatArray, out: FaceGeometry) {
        // The offsets 99, 789 and 456 are 33, 263 and 152 times the stride of 3, so px must hold
        // at least 791 values.
        val leftX = px[99]
        val leftY = px[100]
        val rightX = px[789]
        val rightY = px[790]
        val chinX = px[456]
        val chinY = px[457]
        val midX = (leftX + rightX) * 0.5f
        val midY = (leftY + rightY) * 0.5f
        val dx = rightX - leftX
        val dy = rightY - leftY
        val length = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Eye corners closer than 0.001 give a zero-length basis with a fixed orientation rather
        // than dividing by a near-zero length. The negated test also sends a NaN length down this
        // path.
        if (!(length > 0.001f)) {
            out.originX = midX
            out.originY = midY
            out.length = 0.0f
            out.sine = 0.0f
            out.cosine = 1.0f
            return
        }
        var cosine = dx / length
        // (sine, cosine) is the eye direction turned a quarter turn, so it is perpendicular to the
        // eye line.
        var sine = -(dy / length)
        // Flips the axis when the chin lies on its negative side. Points on the chin side then map
        // to positive values in mapToBasis.
        if ((chinY - midY) * cosine + (chinX - midX) * sine < 0.0f) {
            sine = -sine
            cosine = -cosine
        }
        out.originX = midX
        out.originY = midY
        out.length = length
        out.sine = sine
        out.cosine = cosine
    }
}

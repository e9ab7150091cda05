/*
 * Builds a face-reshaping warp for a textured grid mesh. update maps the face landmarks into the
 * texture frame and lays out the grid sample positions. When the basis length from
 * FaceMath.computeBasis is positive, it then calls computeWarp. computeWarp turns the
 * ReshapeParams sliders into pixel offsets per landmark, emits them with contour, ring and frame
 * anchors as control points, buckets them with buildGrid and checks a coarse grid for a fold-free
 * scale. warpPoint and warpPointScaled map any output position back to a source position, so
 * buildGrid must run after the control points change and before those calls. Nearly all working
 * buffers are fields reused across frames, so calls on one instance must not overlap.
 */
package app.render

import kotlin.math.*
import util.Interpolator

class FaceWarper {
    /**
     * Grid vertex positions in clip space, x then y per vertex, each in -1..1. The array is sized
     * for 60 × 84 vertices, which fits either orientation that buildMesh picks.
     */
    val clipCoords = FloatArray(GRID_DIM * GRID_DIM_HI * 2)
    /**
     * Two triangles per grid cell, three vertex indices each, written by buildMesh.
     */
    val triangles = IntArray((GRID_DIM - 1) * (GRID_DIM_HI - 1) * 6)
    /**
     * Texture coordinates in 0..1, matching clipCoords vertex for vertex. update overwrites them
     * with the sampled layout, and computeWarp copies them into outputCoords.
     */
    val gridCoords = FloatArray(GRID_DIM * GRID_DIM_HI * 2)
    val outputCoords = FloatArray(GRID_DIM * GRID_DIM_HI * 2)
    /**
     * Holds up to 478 landmarks of three floats (x, y, z) after update applies scaleX and scaleY.
     */
    val scaledLandmarks = FloatArray(478 * 3)
    /**
     * Control points in cell order, four floats each: displaced x, displaced y, then the source x,
     * y that the point maps to. Only buildGrid fills it, from warpedPoints.
     */
    val sortedPoints = FloatArray(MAX_POINTS * 4)
    /**
     * Four floats per grid cell: start offset into sortedPoints, point count, a scatter cursor
     * that buildGrid resets to zero, and an unused slot.
     */
    val cellIndex = FloatArray(MAX_POINTS * 4)
    /**
     * Control points in emission order, with the same four-float layout as sortedPoints.
     * computeWarp appends to it, and buildGrid reads the first count entries.
     */
    val warpedPoints = FloatArray(MAX_POINTS * 4)
    val pointCells = IntArray(MAX_POINTS)
    /**
     * Holds centre x, centre y, then 2 / width and 2 / height of the contour bounding box, so
     * warpPoint maps the box edges to ±1.
     */
    val faceBounds = FloatArray(4)
    /**
     * Landmark positions in output pixels with y pointing down, two doubles per landmark.
     */
    val landmarkPos = DoubleArray(478 * 2)
    /**
     * Accumulated pixel offset per landmark from every slider in computeWarp.
     */
    val landmarkDelta = DoubleArray(478 * 2)
    val contourBuffer = DoubleArray(GeometryUtils.BASE_INDICES.size * 2)
    /**
     * Landmark indices emitted first as control points. Their count is the hc that later passes
     * use to locate the points emitted after them.
     */
    val controlPoints = lazy(ControlPointIndices.INSTANCE)
    /**
     * Coarse fold-check grid: column and row indices (every fourth plus the last), its triangles,
     * node texture positions and warped offsets. All are rebuilt when gridWidth changes.
     */
    var gridXIndices = IntArray(0)
    var gridYIndices = IntArray(0)
    var gridTriangles = IntArray(0)
    var gridOffsets = FloatArray(0)
    var gridDeltas = FloatArray(0)
    val tmpPoint = DoubleArray(2)
    /**
     * These hold shares of landmarkDelta in separate arrays so later passes can subtract them.
     * contourSlimDeltas holds the contour slimming, templeDeltas the temple moves from the brow
     * pass, and shapeDeltas the nose and mouth shapes.
     */
    val contourSlimDeltas = DoubleArray(478 * 2)
    val templeDeltas = DoubleArray(478 * 2)
    val shapeDeltas = DoubleArray(478 * 2)
    /**
     * Copy of warpedPoints kept while a shifted version is bucketed.
     */
    val backupPoints = FloatArray(MAX_POINTS * 4)
    /**
     * Texture u per grid column and v per grid row. The 84 entries cover the larger dimension in
     * either orientation.
     */
    val gridU = DoubleArray(84)
    val gridV = DoubleArray(84)
    /**
     * Pixel sample positions along image x and image y, filled by update.
     */
    val sampleX = DoubleArray(GRID_DIM_HI)
    val sampleY = DoubleArray(GRID_DIM_HI)
    /**
     * Work space handed to FaceMath.distributeSamples.
     */
    val scratchA = DoubleArray(512)
    val scratchB = DoubleArray(512)
    val anchorBuf = FloatArray(2)
    /**
     * Returned by clampRange and overwritten by each call.
     */
    val clampBuf = DoubleArray(2)
    var gridWidth = GRID_DIM
    var gridHeight = GRID_DIM_HI
    /**
     * Layout of the last buildGrid: cell count, columns, rows and cell size in pixels. cellSize is
     * also the radius beyond which warpPoint ignores a control point.
     */
    var cellCount = 1
    var gridCols = 1
    var gridRows = 1
    var cellSize = 1f
    /**
     * Warp strength used by warpPointScaled: strength × sWarp × scale from the latest computeWarp.
     */
    var amount = 0f
    /**
     * Strength passed to the previous computeWarp. Zero makes the next frame take the fold-free
     * scale directly, without easing.
     */
    var prevStrength = 0f
    var width = 0f
    var height = 0f
    var pointCount = 0
    var flipMode = 0
    var mirrored = false
    var offsetX = 0f
    var offsetY = 0f
    /**
     * NaN never equals a size, so the first update always computes the affine basis.
     */
    var lastInputX = Float.NaN
    var lastInputY = Float.NaN
    /**
     * Affine map from normalised image coordinates to texture coordinates: texture = origin +
     * nx·axisX + ny·axisY. The default is a vertical flip, which is also used when the derived
     * axes are degenerate.
     */
    var axisXX = 1f
    var axisXY = 0f
    var axisYX = 0f
    var axisYY = -1f
    var originX = 0f
    var originY = 1f
    var initialized = false
    /**
     * update clears this before it calls computeWarp, and computeWarp sets it, so isDirty is true
     * after an update that returned true.
     */
    var dirty = false
    /**
     * True gives 60 columns by 84 rows, and false gives 84 by 60. Change it through setHighRes so
     * that the mesh is rebuilt.
     */
    var highRes = true
        private set
    /**
     * The value -1 forces computeWarp to build the check grid on first use.
     */
    var cachedGridWidth = -1
    @Volatile
    var scale = 1.0
    /**
     * Incremented on each buildMesh call.
     */
    var generation = 0
    /**
     * Durations, in nanoseconds, of the layout part and the computeWarp part of the last update.
     */
    var lastFrameNanos = 0L
    var lastMeshNanos = 0L

    /**
     * Runs in declaration order. faceBasis below is not yet assigned here, so buildMesh must not
     * use it.
     */
    init {
        buildMesh()
    }

    val faceBasis = FaceGeometry()

    /**
     * Lays out a regular grid in clip space and texture space, with v running from 0 on the first
     * row to 1 on the last. Vertices are row-major, at index j × cols + i. Example with 60
     * columns: vertex 59 of row 0 gets u = 1 and clip x = 1.
     */
    fun buildMesh() {
        val cols = if (highRes) GRID_DIM else GRID_DIM_HI
        val rows = if (highRes) GRID_DIM_HI else GRID_DIM
        gridWidth = cols
        gridHeight = rows
        generation++
        for (gx in 0 until cols) gridU[gx] = gx.toDouble() / (cols - 1)
        for (gy in 0 until rows) gridV[gy] = gy.toDouble() / (rows - 1)
        for (j in 0 until rows) {
            val v = j.toFloat() / (rows - 1); val wy = v * 2f - 1f
            for (i in 0 until cols) {
                val u = i.toFloat() / (cols - 1); val wx = u * 2f - 1f
                val index = j * cols + i; val c = index * 2
                clipCoords[c] = wx; clipCoords[c + 1] = wy
                gridCoords[c] = u; gridCoords[c + 1] = v
            }
        }
        // Each cell with corner a, right neighbour b, lower neighbour d and diagonal e becomes
        // triangles (a, d, b) and (b, d, e).
        var ti = 0
        for (gy in 0 until rows - 1) for (gx in 0 until cols - 1) {
            val a = gy * cols + gx; val b = a + 1; val d = a + cols; val e = d + 1
            triangles[ti++] = a; triangles[ti++] = d; triangles[ti++] = b
            triangles[ti++] = b; triangles[ti++] = d; triangles[ti++] = e
        }
    }

    // Fits a weighted similarity transform to the control points around (px, py)
    fun warpPoint(px: Double, py: Double, strength: Double, out: DoubleArray) {
        // Maps an output pixel to a source pixel. Each control point whose displaced position lies
        // within cellSize gets weight (1 − d²/cs²)² / (d² + 0.25); for example, d = cs/2 gives
        // 0.5625 / (cs²/4 + 0.25). Cells are cellSize wide, so the 3 × 3 cells around the one
        // holding (px, py) contain every point in range.
        val cs = cellSize.toDouble(); val cs2 = cs * cs
        val gw = gridCols; val gh = gridRows
        val cx0 = floor(px / cs).toInt().coerceIn(0, gw - 1)
        val cy0 = floor(py / cs).toInt().coerceIn(0, gh - 1)
        var weightSum = 0.0; var sumOy = 0.0; var sumOx = 0.0; var sumWy = 0.0; var sumWx = 0.0; var sumDot = 0.0; var sumCross = 0.0
        for (dy in -1..1) for (dx in -1..1) {
            val cx = cx0 + dx; val cy = cy0 + dy
            if (cx < 0 || cy < 0 || cx >= gw || cy >= gh) continue
            val ci = (cy * gw + cx) * 4
            val start = cellIndex[ci].toInt(); val end = cellIndex[ci + 1].toInt() + start
            var j = start
            while (j < end) {
                val b = j * 4
                val sx = sortedPoints[b].toDouble(); val sy = sortedPoints[b + 1].toDouble()
                val ox = sortedPoints[b + 2].toDouble(); val oy = sortedPoints[b + 3].toDouble()
                val dx2 = sx - px; val dy2 = sy - py
                val distSq = dy2 * dy2 + dx2 * dx2
                if (!(distSq >= cs2)) {
                    val t = 1 - distSq / cs2
                    val w = t * t / (distSq + 0.25)
                    weightSum += w
                    sumCross += (ox * sy - oy * sx) * w
                    sumOy += w * oy
                    sumOx += w * ox
                    sumWy += w * sy
                    sumWx += w * sx
                    sumDot += (oy * sy + ox * sx) * w
                }
                j++
            }
        }
        // When no point is in range, the position is returned unchanged. The negated test also
        // takes this path when the weight sum is NaN.
        if (!(weightSum > 0.0)) { out[0] = px; out[1] = py; return }
        // A virtual point at (px, py) that maps to itself, with weight 0.5 / cs², pulls sparse
        // neighbourhoods toward the identity and keeps total positive.
        val invSig = 0.5 / cs2; val total = weightSum + invSig
        val biasX = invSig * px; val biasY = invSig * py
        val meanWx = (sumWx + biasX) / total
        val meanWy = (sumWy + biasY) / total
        val meanOx = (sumOx + biasX) / total
        val meanOy = (sumOy + biasY) / total
        // a and b are the centred dot and cross sums of source against displaced positions.
        // Dividing (a, b) by its length gives a unit rotation. The result is therefore the offset
        // from the weighted displaced mean, rotated and added to the weighted source mean. The
        // 1e-12 term keeps mag non-zero.
        val a = 1.0f * total + ((py * py + px * px) * invSig + sumDot - (meanOy * meanWy + meanOx * meanWx) * total)
        val b = sumCross - (meanOx * meanWy - meanOy * meanWx) * total
        val dx = px - meanWx
        val dy = py - meanWy
        val mag = total * 1e-12 + sqrt(b * b + a * a)
        val nx = (b * dy + a * dx) / mag + meanOx
        val ny = (a * dy - b * dx) / mag + meanOy
        // Fade the warp out beyond the face bounds
        val bounds = faceBounds
        // r is the box-normalised radius, which is 1 on the contour box edge. Between r = 1.3 and
        // r = 1.6 the weight falls by smoothstep, and beyond 1.6 effective is 0. Example: r = 1.45
        // gives inset 0.5 and effective = 0.5 × strength.
        val bx = (px - bounds[0]) * bounds[2]
        val by = (py - bounds[1]) * bounds[3]
        val edge = (sqrt(by * by + bx * bx) - 1.3f) / 0.30000007f
        val inset = if (edge < 0.0) 0.0 else if (!(edge > 1.0)) edge else 1.0
        val effective = (1 - (3 - 2 * inset) * (inset * inset)) * strength
        // effective is the blend factor passed to Interpolator.mix between the fitted position and
        // the input.
        out[0] = Interpolator.mix(nx, px, effective, px)
        out[1] = Interpolator.mix(ny, py, effective, py)
    }

    /**
     * Takes normalised coordinates with y pointing up, as in gridCoords. It converts them to
     * pixels with y pointing down, using the width and height from computeWarp, warps them with
     * amount and converts back. Example: (0.5, 0.25) on a 1000 × 800 output becomes (500, 600).
     */
    fun warpPointScaled(px: Double, py: Double, out: DoubleArray) {
        val x = px * width; val y = height * (1.0 - py)
        warpPoint(x, y, amount.toDouble(), out)
        out[0] /= width
        out[1] = 1.0 - out[1] / height
    }

    // Buckets the control points into a uniform grid for neighbour lookup
    fun buildGrid(count: Int, minCell: Double, w: Double, h: Double) {
        // Counting sort of the first count warpedPoints into cells. The cell size starts at 1.1 ×
        // the side of MAX_POINTS equal squares, or at minCell if that is larger. It grows by 5%
        // until columns × rows ≤ MAX_POINTS, which keeps cellIndex in bounds. Example: 1080 × 1920
        // with minCell 210 gives 6 × 10 = 60 cells.
        var cell = maxOf(minCell, sqrt(w * h / MAX_POINTS) * 1.1)
        var numCols = 0.0; var numRows = 0.0
        while (true) { numCols = ceil(w / cell); numRows = ceil(h / cell); if (numCols * numRows > MAX_POINTS) cell *= 1.05 else break }
        val gw = maxOf(1, numCols.toInt()); val gh = maxOf(1, numRows.toInt())
        val total = gw * gh
        // Only the cells in use are cleared, and the counts accumulate in slot 1.
        cellIndex.fill(0f, 0, total * 4)
        val cip = cellIndex; val pc = pointCells; val wp = warpedPoints
        for (i in 0 until count) { val b = i * 4
            // Points outside the frame are clamped into edge cells, so none is dropped.
            val cx = floor(wp[b] / cell).toInt().coerceIn(0, gw - 1)
            val cy = floor(wp[b + 1] / cell).toInt().coerceIn(0, gh - 1)
            val ci = cy * gw + cx; pc[i] = ci; cip[ci * 4 + 1] += 1f }
        var sum = 0f
        // Prefix sum: slot 0 gets the start offset and slot 2 a cursor starting there. For
        // example, counts 3, 0, 2 give starts 0, 3, 3.
        for (ci in 0 until total) { val b = ci * 4; cip[b] = sum; sum += cip[b + 1]; cip[b + 2] = cip[b] }
        // Each point goes to its cell's cursor, which then advances, so points keep their emission
        // order within a cell.
        for (i in 0 until count) { val ci = pc[i]; val b = ci * 4 + 2; val pos = cip[b].toInt()
            cip[b]++; wp.copyInto(sortedPoints, pos * 4, i * 4, i * 4 + 4) }
        for (ci in 0 until total) cip[ci * 4 + 2] = 0f
        // These fields must describe the sortedPoints just written, because warpPoint reads them
        // together.
        gridCols = gw; gridRows = gh; cellCount = total; cellSize = cell.toFloat()
    }

    /**
     * Swapping orientation rebuilds the mesh, and an unchanged flag keeps the current grid. The
     * check grid follows at the next computeWarp because gridWidth changes.
     */
    fun setHighRes(hi: Boolean) { if (hi == highRes) return; highRes = hi; buildMesh() }

    /**
     * Builds the full control point set for one frame. Each slider adds offsets in pixels, scaled
     * by spineLen so the effect follows face size. The offsets are smoothed along the contour
     * chain, emitted, bucketed and extended by the nose, mouth and contour passes, and then the
     * fold check sets scale and amount. width and height describe the landmark frame; outWidth and
     * outHeight set the pixel frame used for everything else.
     */
    fun computeWarp(landmarks: FloatArray, width: Float, height: Float,
                    params: ReshapeParams, strength: Float, outWidth: Float, outHeight: Float) {
        this.width = outWidth
        this.height = outHeight
        val pos = landmarkPos
        for (i in 0 until 478) {
            val ii = i * 3
            // Landmarks are normalised to 0..1, mapped through the affine basis from update into
            // texture space, then scaled to output pixels with y flipped.
            val nx = landmarks[ii] / width; val ny = landmarks[ii + 1] / height
            pos[i * 2] = (originX + axisXX * nx + axisYX * ny).toDouble() * outWidth
            pos[i * 2 + 1] = (1.0 - (originY + axisXY * nx + axisYY * ny)) * outHeight
        }
        // Face frame: the centre is the midpoint of landmarks 33 and 263 (pos[66], pos[526]), su
        // is the unit vector between them and sv is su turned 90°. spineLen, their distance, is
        // the unit for nx and ny.
        val bcx = (pos[66] + pos[526]) * 0.5
        val bcy = (pos[67] + pos[527]) * 0.5
        val spineDx = pos[526] - pos[66]; val spineDy = pos[527] - pos[67]
        val spineLen = hypot(spineDx, spineDy)
        val sux = spineDx / spineLen; val suy = spineDy / spineLen
        var svx = -suy; var svy = sux
        // The sign of sv is set by a test through Interpolator.mix on landmark 152 (pos[304],
        // pos[305]) relative to the centre.
        if (Interpolator.mix(pos[305], bcy, sux, (pos[304] - bcx) * svx) < 0.0) { svx = -svx; svy = -svy }
        // All delta arrays restart from zero each frame, and the sliders add into them.
        landmarkDelta.fill(0.0); shapeDeltas.fill(0.0); templeDeltas.fill(0.0); contourSlimDeltas.fill(0.0)
        val par = params
        val hasContourWarp = !(par.cheekbones == 0f && par.jawWidth == 0f && par.jawV == 0f)
        val chinNorm = ny(pos, bcx, svx, bcy, svy, spineLen, 152)
        for (i in GeometryUtils.BASE_INDICES_SLICE.indices) {
            val idx = GeometryUtils.BASE_INDICES_SLICE[i]
            val u = nx(pos, bcx, sux, bcy, suy, spineLen, idx)
            val v = ny(pos, bcx, svx, bcy, svy, spineLen, idx)
            val side = if (u >= 0.0) 1.0 else -1.0
            // Mask for faceSlim: it rises over v 0.05..0.45 and falls from chinNorm − 0.55 to
            // chinNorm − 0.1. The shift along su is proportional to |u| and, for positive
            // faceSlim, opposes the side's sign, so both sides move toward the centre line.
            if (par.faceSlim != 0f) { val mask = (1.0 - smoothstep(chinNorm - 0.55, chinNorm - 0.1, v)) * smoothstep(0.05, 0.45, v)
                val k = 0.026f * (par.faceSlim * -side)
                val s = abs(u) * k * mask * spineLen
                delta(landmarkDelta, idx, s * sux, s * suy) }
            // chinWidth weights by position in the slice. Entries within 5 of index 10 get full
            // weight, fading to zero at distance 8; for example, i = 16 gets 1 − 0.26 ≈ 0.74.
            if (par.chinWidth != 0f) { val d = abs(i - 10); val mask = 1.0 - smoothstep(5.0, 8.0, d.toDouble())
                val k = 0.125f * (par.chinWidth * -side)
                val s = abs(u) * k * mask * spineLen
                delta(landmarkDelta, idx, s * sux, s * suy) }
        }
        // chin and forehead shift their weighted landmark sets along sv, forehead with the
        // opposite sign.
        if (par.chin != 0f) { for (i in FaceMath.chinIndices.indices) {
            val s = par.chin * 0.0394f * FaceMath.chinWeights[i] * spineLen
            delta(landmarkDelta, FaceMath.chinIndices[i], s * svx, s * svy) } }
        if (par.forehead != 0f) { for (i in FaceMath.foreheadIndices.indices) {
            val s = -par.forehead * 0.0205f * FaceMath.foreheadWeights[i] * spineLen
            delta(landmarkDelta, FaceMath.foreheadIndices[i], s * svx, s * svy) } }
        if (par.nose != 0f) {
            // noseSlim points move along su toward the midpoint of landmarks 129 and 358, in
            // proportion to their distance from it. Negative nose pushes them outward.
            val midX = (nx(pos, bcx, sux, bcy, suy, spineLen, 129) + nx(pos, bcx, sux, bcy, suy, spineLen, 358)) * 0.5
            for (idx in FaceMath.noseSlimIndices) {
                val u = nx(pos, bcx, sux, bcy, suy, spineLen, idx) - midX
                val toward = -(if (u >= 0.0) 1.0 else -1.0)
                val s = abs(u) * (toward * par.nose * 0.1151f) * spineLen
                delta(landmarkDelta, idx, s * sux, s * suy)
            } }
        // bigEyes scales each eye ring about its centroid. For example, bigEyes 1 moves a point 20
        // px from the centroid 1.32 px further out.
        if (par.bigEyes != 0f) {
            for (eye in arrayOf(Diag.rightEyeRing, Diag.leftEyeRing)) {
                var sx = 0.0; var sy = 0.0
                for (idx in eye) { sx += pos[idx * 2]; sy += pos[idx * 2 + 1] }
                sx /= eye.size; sy /= eye.size
                for (idx in eye) {
                    val dx = pos[idx * 2] - sx; val dy = pos[idx * 2 + 1] - sy
                    delta(landmarkDelta, idx, dx * par.bigEyes * 0.0661f, dy * par.bigEyes * 0.0661f)
                } } }
        // For noseLength, t runs from 0 at landmark 195 to 1 at landmark 1 along v, clamped, and
        // is halved for flagged entries. The shift along sv grows with t. This and the later nose
        // and mouth moves are also recorded in shapeDeltas.
        if (par.noseLength != 0f) {
            val chin = ny(pos, bcx, svx, bcy, svy, spineLen, 1)
            val brow = ny(pos, bcx, svx, bcy, svy, spineLen, 195)
            for (i in 0 until 18) {
                val idx = FaceMath.noseIndices[i]
                val b = ny(pos, bcx, svx, bcy, svy, spineLen, idx)
                val t = minOf(1.0, maxOf(0.0, (b - brow) / (chin - brow))) * (if (FaceMath.noseFlags[i]) 0.5 else 1.0)
                val s = par.noseLength * 0.0331 * t * spineLen
                deltaWithShape(shapeDeltas, landmarkDelta, idx, s * svx, s * svy)
            } }
        // noseTip scales the seven tip points about their centroid by k = −0.1777 × noseTip, and
        // the noseSlim points by 0.3 k. Positive noseTip draws them inward.
        if (par.noseTip != 0f) {
            var ncx = 0.0; var ncy = 0.0
            for (i in 0 until 7) { val idx = FaceMath.noseTipIndices[i]; ncx += pos[idx * 2]; ncy += pos[idx * 2 + 1] }
            ncx /= 7.0; ncy /= 7.0
            val k = -par.noseTip * 0.1777
            for (i in 0 until 7) {
                val idx = FaceMath.noseTipIndices[i]
                deltaWithShape(shapeDeltas, landmarkDelta, idx, (pos[idx * 2] - ncx) * k, (pos[idx * 2 + 1] - ncy) * k)
            }
            for (idx in FaceMath.noseSlimIndices) {
                deltaWithShape(shapeDeltas, landmarkDelta, idx, (pos[idx * 2] - ncx) * k * 0.3, (pos[idx * 2 + 1] - ncy) * k * 0.3)
            } }
        // noseBridge moves the 18 anchor points along su toward the u of landmark 6. Anchors from
        // index 10 on move at half weight.
        if (par.noseBridge != 0f) {
            val center = nx(pos, bcx, sux, bcy, suy, spineLen, 6)
            for (i in 0 until 18) {
                val idx = FaceMath.noseAnchorIndices[i]
                val weight = if (i >= 10) FaceMath.noseAnchorWeights[i] * 0.5 else FaceMath.noseAnchorWeights[i].toDouble()
                val deltaX = nx(pos, bcx, sux, bcy, suy, spineLen, idx) - center
                val s = par.noseBridge * -deltaX * 0.302 * weight * spineLen
                deltaWithShape(shapeDeltas, landmarkDelta, idx, s * sux, s * suy)
            } }
        if (par.mouthWidth != 0f || par.lipFullness != 0f || par.smileLift != 0f || par.mouthPosition != 0f) {
            // Mouth frame: the centre u comes from landmarks 61 and 291, and the half widths from
            // the outer pair (61, 291) and the inner pair (78, 308). The widths are floored at
            // 1e-6 so the divisions below stay finite.
            val mouthX = (nx(pos, bcx, sux, bcy, suy, spineLen, 61) + nx(pos, bcx, sux, bcy, suy, spineLen, 291)) * 0.5
            val mouthHalfW = maxOf(1e-6, abs(nx(pos, bcx, sux, bcy, suy, spineLen, 291) - nx(pos, bcx, sux, bcy, suy, spineLen, 61)) * 0.5)
            val innerHalfW = maxOf(1e-6, abs(nx(pos, bcx, sux, bcy, suy, spineLen, 308) - nx(pos, bcx, sux, bcy, suy, spineLen, 78)) * 0.5)
            for (k in 0 until 2) {
                val lip = if (k == 0) FeatureIndices.outerLip else FeatureIndices.innerLip
                val halfW = if (k == 0) mouthHalfW else innerHalfW
                for (idx in lip) {
                    // mouthWidth scales each lip point along su about mouthX, in proportion to its
                    // distance from it.
                    if (par.mouthWidth != 0f) {
                        val s = (nx(pos, bcx, sux, bcy, suy, spineLen, idx) - mouthX) * par.mouthWidth * 0.1164 * spineLen
                        deltaWithShape(shapeDeltas, landmarkDelta, idx, s * sux, s * suy)
                    }
                    // smileLift moves points along sv by t², where t is the distance from mouthX
                    // over the half width, capped at 1. A point halfway to the corner moves a
                    // quarter as much as the corner.
                    if (par.smileLift != 0f) {
                        val t = minOf(1.0, abs(nx(pos, bcx, sux, bcy, suy, spineLen, idx) - mouthX) / halfW)
                        val s = -par.smileLift * 0.0228 * t * t * spineLen
                        deltaWithShape(shapeDeltas, landmarkDelta, idx, s * svx, s * svy)
                    }
                    if (par.mouthPosition != 0f) {
                        val s = -par.mouthPosition * 0.02185 * spineLen
                        deltaWithShape(shapeDeltas, landmarkDelta, idx, s * svx, s * svy)
                    }
                }
            }
            // mouthPosition also moves the forehead set by 0.3 of the lip shift.
            if (par.mouthPosition != 0f) {
                val gs = -par.mouthPosition * 0.02185 * spineLen * 0.3
                for (idx in FaceMath.foreheadIndices) {
                    deltaWithShape(shapeDeltas, landmarkDelta, idx, gs * svx, gs * svy) } }
            // lipFullness pairs outerLip[i] with innerLip[i] for i < 20, so both lists need 20
            // entries. The outer point moves along sv by its v gap to the inner one, halved when
            // the gap is negative, and fades to zero at the corners by 1 − dist².
            if (par.lipFullness != 0f) { for (i in 0 until 20) {
                val pair = FeatureIndices.outerLip[i]
                val pairBot = FeatureIndices.innerLip[i]
                val yTop = ny(pos, bcx, svx, bcy, svy, spineLen, pair)
                val yBot = ny(pos, bcx, svx, bcy, svy, spineLen, pairBot)
                val dist = minOf(1.0, abs(nx(pos, bcx, sux, bcy, suy, spineLen, pair) - mouthX) / mouthHalfW)
                val diff = yTop - yBot
                val spread = (1 - dist * dist) * (if (diff < 0.0) 0.5 else 1.0)
                val s = par.lipFullness * diff * 0.1965 * spread * spineLen
                deltaWithShape(shapeDeltas, landmarkDelta, pair, s * svx, s * svy)
            } }
        }
        val hasEyeWarp = !(par.eyeDistance == 0f && par.eyeTilt == 0f && par.eyePosition == 0f && par.eyeHeight == 0f)
        val hasEyeShape = !(par.eyePosition == 0f && par.eyeHeight == 0f)
        val hasBrowWarp = !(par.browHeight == 0f && par.browTilt == 0f)
        // browGap scales the eye position, eye height and brow moves by the closest brow-to-eye
        // distance on either side, in spineLen units. It is 0 at 0.05 and 1 at 0.11; for example,
        // 0.08 gives 0.5. When none of those sliders is set, it stays 1 and the loops are skipped.
        val browGap = if (!hasEyeShape && !hasBrowWarp) 1.0 else run {
            var minDist = Double.MAX_VALUE
            for (i in 0 until 2) {
                val points = if (i == 0) FaceMath.leftBrowIndices else FaceMath.rightBrowIndices
                val eye = if (i == 0) Diag.leftEyeRing else Diag.rightEyeRing
                for (a in points) {
                    for (b in eye) {
                        minDist = min(minDist, hypot(pos[a * 2] - pos[b * 2], pos[a * 2 + 1] - pos[b * 2 + 1]))
                    } }
            }
            smoothstep(0.05, 0.11, minDist / spineLen)
        }
        if (hasEyeWarp) {
            for (i in 0 until 2) {
                val rim = if (i == 0) Diag.leftEyeRing else Diag.rightEyeRing
                val li = FaceMath.eyeCornerIndices[i * 2]
                val ri = FaceMath.eyeCornerIndices[i * 2 + 1]
                val cx = (pos[li * 2] + pos[ri * 2]) * 0.5
                val cy = (pos[li * 2 + 1] + pos[ri * 2 + 1]) * 0.5
                val side = if (i == 0) -1.0 else 1.0
                var top = -Double.MAX_VALUE
                var bot = Double.MAX_VALUE
                for (idx in rim) {
                    val v = ny(pos, bcx, svx, bcy, svy, spineLen, idx)
                    if (v < bot) bot = v
                    if (v > top) top = v
                }
                // visible is 0 for rings shorter than 0.048 spineLen along v and 1 above 0.058. It
                // gates eyeTilt and eyePosition, so a nearly closed eye is neither rotated nor
                // lifted.
                val visible = smoothstep(0.04800000041723251, 0.057999998331069946, top - bot)
                val dx = pos[li * 2] - pos[ri * 2]; val dy = pos[li * 2 + 1] - pos[ri * 2 + 1]
                var len = hypot(dx, dy)
                // Coincident corners fall back to length 1 to avoid dividing by zero.
                if (!(len > 0.0)) len = 1.0
                // (vx, vy) is the corner line turned 90°, flipped to agree with sv.
                var vy = dx / len; var vx = -(dy / len)
                if (svy * vy + svx * vx < 0.0) { vx = -vx; vy = -vy }
                // cos − 1 and sin give the rotation minus the identity, so outU below is an offset
                // rather than a position. side makes eyeTilt turn the two eyes in opposite
                // directions.
                val angle = -side * par.eyeTilt * 0.209 * visible; val cosA = cos(angle) - 1.0; val sinA = sin(angle)
                val lift = par.eyePosition * 0.3468 * visible * browGap
                val shift = par.eyeDistance * side * 0.0266 * spineLen
                val raise = -par.eyeHeight * 0.02375 * spineLen * browGap
                // Each ring point's offset from the corner midpoint is taken into the su, sv axes,
                // rotated, and shifted by eyeDistance along su and eyeHeight along sv. It is then
                // mapped back to pixels together with the VectorMath.dotScale term along (vx, vy).
                for (idx in rim) {
                    val rx1 = pos[idx * 2] - cx; val ry1 = pos[idx * 2 + 1] - cy
                    val inUx = ry1 * suy + rx1 * sux; val inUy = ry1 * svy + rx1 * svx
                    val outUx = inUx * cosA - inUy * sinA + shift; val outUy = inUy * cosA + inUx * sinA + raise
                    val stretch = VectorMath.dotScale(ry1, vy, rx1 * vx, lift)
                    delta(landmarkDelta, idx, stretch * vx + (outUy * svx + outUx * sux),
                        stretch * vy + (outUy * svy + outUx * suy))
                }
            } }
        if (hasBrowWarp) {
            // Each brow is rotated about its inner landmark by ±0.095 × browTilt and pulled along
            // sv by browHeight, all scaled by browGap. The same cos − 1 form yields offsets.
            for (i in 0 until 2) {
                val brow = if (i == 0) FaceMath.leftBrowIndices else FaceMath.rightBrowIndices
                val ci = FaceMath.browInnerIndices[i]
                val anchorX = pos[ci * 2]; val anchorY = pos[ci * 2 + 1]
                val side = -(if (i == 0) -1.0 else 1.0)
                val angle = side * par.browTilt * 0.095
                val cosA = cos(angle) - 1.0; val sinA = sin(angle)
                val pull = -par.browHeight * 0.03088 * spineLen
                // Each side adds six temple entries after its brow points.
                // templeIndices[i] and templeWeights need at least six.
                for (k in 0 until brow.size + 6) {
                    val idx: Int
                    val s: Double
                    if (k < brow.size) { idx = brow[k]; s = browGap }
                    else {
                        idx = FaceMath.templeIndices[i][k - brow.size]
                        s = FaceMath.templeWeights[k - brow.size] * browGap
                    }
                    val rx = pos[idx * 2] - anchorX; val ry = pos[idx * 2 + 1] - anchorY
                    val ax = ry * suy + rx * sux; val ay = ry * svy + rx * svx
                    val rotX = ax * cosA - ay * sinA; val rotY = ay * cosA + ax * sinA + pull
                    val mx = VectorMath.dotScale(rotY, svx, rotX * sux, s)
                    val my = VectorMath.dotScale(rotY, svy, rotX * suy, s)
                    // Brow points go only into landmarkDelta, while temple points also go into
                    // templeDeltas.
                    if (k < brow.size) delta(landmarkDelta, idx, mx, my)
                    else deltaWithPatch(templeDeltas, landmarkDelta, idx, mx, my)
                } }
        }
        // sX comes from Interpolator.mix of the u values of landmarks 152 and 168, using the
        // point's v position between them clamped to 0..1. Each contour point gets a coefficient
        // from three sliders: cheekbones (peak at v 0.2, zero 0.7 away), jawWidth (peak at 0.8,
        // zero 0.25 away) and jawV (smoothstep over 0.95..1.1). It then moves along su toward sX
        // by coef × its distance. Example: cheekbones 1 at v 0.2 with u − sX = 0.5 gives a move of
        // −0.038 spineLen.
        if (hasContourWarp) {
            val leftX = nx(pos, bcx, sux, bcy, suy, spineLen, 168)
            val leftY = ny(pos, bcx, svx, bcy, svy, spineLen, 168)
            val rightX = nx(pos, bcx, sux, bcy, suy, spineLen, 152)
            val rightY = ny(pos, bcx, svx, bcy, svy, spineLen, 152)
            for (i in 0 until 36) {
                val idx = GeometryUtils.BASE_INDICES[i]
                val yNorm = ny(pos, bcx, svx, bcy, svy, spineLen, idx)
                val sX = Interpolator.mix(rightX, leftX, minOf(1.0, maxOf(0.0, (yNorm - leftY) / (rightY - leftY))), leftX)
                var coef: Double
                if (par.cheekbones == 0f) {
                    coef = 0.0
                } else {
                    var falloff = 1 - abs(yNorm - 0.2) / 0.7
                    if (falloff < 0.0) falloff = 0.0
                    coef = (3 - 2 * falloff) * (falloff * falloff) * (par.cheekbones * 0.076) + 0.0
                }
                if (par.jawWidth != 0f) {
                    var falloff = 1 - abs(yNorm - 0.8) / 0.25
                    if (falloff < 0.0) falloff = 0.0
                    coef = (3 - 2 * falloff) * (falloff * falloff) * (par.jawWidth * 0.192) + coef
                }
                if (par.jawV != 0f) { coef += par.jawV * 0.137 * smoothstep(0.95, 1.1, yNorm) }
                if (coef != 0.0) {
                    val u = nx(pos, bcx, sux, bcy, suy, spineLen, idx)
                    val s = -(u - sX) * coef * spineLen
                    val dx2 = s * sux; val dy2 = s * suy
                    delta(landmarkDelta, idx, dx2, dy2)
                    // Recorded separately so the contour pass can later warp points without the
                    // slimming.
                    contourSlimDeltas[idx * 2] += dx2; contourSlimDeltas[idx * 2 + 1] += dy2
                } }
        }
        for (idx in GeometryUtils.BASE_INDICES) {
            // templeDeltas values are held out of smoothing: removed before smoothMesh and
            // restored after, so they keep their exact values on chain vertices.
            landmarkDelta[idx * 2] -= templeDeltas[idx * 2]
            landmarkDelta[idx * 2 + 1] -= templeDeltas[idx * 2 + 1]
        }
        smoothMesh(landmarkDelta)
        for (idx in GeometryUtils.BASE_INDICES) {
            landmarkDelta[idx * 2] += templeDeltas[idx * 2]
            landmarkDelta[idx * 2 + 1] += templeDeltas[idx * 2 + 1]
        }
        // smoothMesh is linear and runs over the same chain. Afterwards contourSlimDeltas
        // therefore equals the contour share of the smoothed landmarkDelta on chain vertices,
        // which is what the later subtraction removes.
        if (hasContourWarp) {
            smoothMesh(contourSlimDeltas)
        }
        val wp = warpedPoints
        var n = 0
        // Emission order is fixed, and later passes index into it. It is hc control points,
        // then 36 × 4 contour samples, then 36 × 2 outer-ring points, then 8 frame anchors. The
        // total, plus the points appended later, must stay within MAX_POINTS.
        for (idx in controlPoints.value) {
            // Each control point carries its landmark's full offset.
            n = emitVertex(n, wp, pos[idx * 2], pos[idx * 2 + 1], landmarkDelta[idx * 2], landmarkDelta[idx * 2 + 1])
        }
        // Contour samples at t = 0, 0.25, 0.5 and 0.75 along each of the 36 edges, with the last
        // edge closing back to index 0. Both position and delta are interpolated.
        for (i in 0 until 36) {
            val a = GeometryUtils.BASE_INDICES[i]; val bi = GeometryUtils.BASE_INDICES[(i + 1) % 36]
            for (s in 0 until 4) { val t = s.toDouble() / 4
                n = emitVertex(n, wp, pos[a * 2] * (1 - t) + pos[bi * 2] * t, pos[a * 2 + 1] * (1 - t) + pos[bi * 2 + 1] * t,
                    landmarkDelta[a * 2] * (1 - t) + landmarkDelta[bi * 2] * t, landmarkDelta[a * 2 + 1] * (1 - t) + landmarkDelta[bi * 2 + 1] * t) }
        }
        // Bounding box of the 36 contour points, used by the outer ring, faceBounds and the fade
        // in warpPoint.
        var cx2 = Double.NEGATIVE_INFINITY; var cy2 = cx2
        var cx = Double.POSITIVE_INFINITY; var cy = cx
        for (i in 0 until 36) { val v = GeometryUtils.BASE_INDICES[i]
            val px = pos[v * 2]; val py = pos[v * 2 + 1]
            if (px < cx) cx = px
            if (px > cx2) cx2 = px
            if (py < cy) cy = py
            if (py > cy2) cy2 = py }
        val cmx = (cx + cx2) * 0.5; val cmy = (cy + cy2) * 0.5
        // Outer ring: two samples per contour edge at positions from Interpolator.mix with factor
        // 1.45 and the box centre. They are emitted with zero delta, so they hold the area around
        // the face in place.
        for (i in 0 until 36) {
            val a = GeometryUtils.BASE_INDICES[i]; val bi = GeometryUtils.BASE_INDICES[(i + 1) % 36]
            val px0 = Interpolator.mix(pos[a * 2], cmx, 1.45f.toDouble(), cmx); val py0 = Interpolator.mix(pos[a * 2 + 1], cmy, 1.45f.toDouble(), cmy)
            val px1 = Interpolator.mix(pos[bi * 2], cmx, 1.45f.toDouble(), cmx); val py1 = Interpolator.mix(pos[bi * 2 + 1], cmy, 1.45f.toDouble(), cmy)
            for (s in 0 until 2) { val t = s.toDouble() / 2
                n = emitVertex(n, wp, px0 * (1 - t) + px1 * t, py0 * (1 - t) + py1 * t, 0.0, 0.0) }
        }
        val w = this.width.toDouble(); val h = this.height.toDouble()
        // Eight frame anchors at the corners and edge midpoints, with zero delta, pin the image
        // border.
        n = emitVertex(n, wp, 0.0, 0.0, 0.0, 0.0)
        n = emitVertex(n, wp, w / 2.0, 0.0, 0.0, 0.0)
        n = emitVertex(n, wp, w, 0.0, 0.0, 0.0)
        n = emitVertex(n, wp, w, h / 2.0, 0.0, 0.0)
        n = emitVertex(n, wp, w, h, 0.0, 0.0)
        n = emitVertex(n, wp, w / 2.0, h, 0.0, 0.0)
        n = emitVertex(n, wp, 0.0, h, 0.0, 0.0)
        n = emitVertex(n, wp, 0.0, h / 2.0, 0.0, 0.0)
        pointCount = n
        val base = pointCount
        // The cell size is at least 0.7 spineLen, so a larger face gets a wider influence radius
        // in warpPoint.
        val cellMin = 0.7f * spineLen
        buildGrid(base, cellMin, w, h)
        faceBounds[0] = cmx.toFloat(); faceBounds[1] = cmy.toFloat()
        // Extents are floored at 1e-6 to keep the inverse finite.
        faceBounds[2] = (2.0 / maxOf(cx2 - cx, 1e-6)).toFloat()
        faceBounds[3] = (2.0 / maxOf(cy2 - cy, 1e-6)).toFloat()
        run {
        val noseWarped = !(par.noseLength == 0f && par.noseTip == 0f)
        val cheeksIdle = par.noseBridge == 0f
        val mouthWarped = !(par.mouthWidth == 0f && par.lipFullness == 0f && par.smileLift == 0f && par.mouthPosition == 0f)
        if (noseWarped || !cheeksIdle || mouthWarped) {
            val p = tmpPoint
            // These points are warped against a grid with the shapeDeltas shapes removed. wp is
            // backed up, shifted, bucketed into sortedPoints (a separate array), then restored.
            // The grid keeps the shifted copy while wp regains the emitted values.
            wp.copyInto(backupPoints, 0, 0, base * 4)
            val hc = controlPoints.value.size
            for (i in 0 until hc) { val ci = controlPoints.value[i]
                // Only the first hc entries are control points; this relies on the emission
                // order below.
                wp[i * 4] = (wp[i * 4] - shapeDeltas[ci * 2]).toFloat()
                wp[i * 4 + 1] = (wp[i * 4 + 1] - shapeDeltas[ci * 2 + 1]).toFloat() }
            buildGrid(base, cellMin, w, h)
            backupPoints.copyInto(wp, 0, 0, base * 4)
            for (mode in 0..2) {
                // Each mode appends points for one feature group, and only when its sliders are
                // set. Mode 1 follows noseBridge alone.
                if (mode == 0 && !noseWarped) continue
                if (mode == 1 && cheeksIdle) continue
                if (mode == 2 && !mouthWarped) continue
                val indices = when (mode) { 0 -> FaceMath.noseBridgeIndices; 1 -> FaceMath.noseGuardIndices; else -> FeatureIndices.innerLip }
                for (idx in indices) {
                    val ox = pos[idx * 2]; val oy = pos[idx * 2 + 1]
                    var x = ox; var y = oy
                    // Fixed-point inversion: x moves by the gap between the landmark and where x
                    // warps to, driving warpPoint(x) toward (ox, oy). Adding the landmark's full
                    // delta then gives the displaced end of the new control point.
                    for (iter in 0 until 8) { warpPoint(x, y, 1.0, p); x += ox - p[0]; y += oy - p[1] }
                    x += landmarkDelta[idx * 2]; y += landmarkDelta[idx * 2 + 1]
                    val oi = n * 4
                    wp[oi] = x.toFloat(); wp[oi + 1] = y.toFloat()
                    wp[oi + 2] = ox.toFloat(); wp[oi + 3] = oy.toFloat()
                    n++
                }
            }
            // The grid is rebuilt with the appended points, so warpPoint uses them from here on.
            pointCount = n
            buildGrid(pointCount, cellMin, w, h)
        }
        }
        if (hasContourWarp) {
            val p = tmpPoint
            val hc = controlPoints.value.size
            wp.copyInto(backupPoints, 0, 0, n * 4)
            for (i in 0 until 36) {
                val idx = GeometryUtils.BASE_INDICES[i]; val ni = GeometryUtils.BASE_INDICES[(i + 1) % 36]
                // Contour sample s of edge i sits at i * 4 + s after the hc leading points. It
                // uses the same t = s / 4 as its emission, so the subtraction removes exactly the
                // interpolated contourSlimDeltas.
                for (s in 0 until 4) { val pointIdx = (i * 4 + hc + s) * 4
                    val ox = wp[pointIdx]
                    val t = s.toDouble() / 4
                    val ex = contourSlimDeltas[idx * 2] * (1 - t) + contourSlimDeltas[ni * 2] * t
                    val ey = contourSlimDeltas[idx * 2 + 1] * (1 - t) + contourSlimDeltas[ni * 2 + 1] * t
                    wp[pointIdx] = (ox - ex).toFloat()
                    wp[pointIdx + 1] = (wp[pointIdx + 1] - ey).toFloat() } }
            buildGrid(n, cellMin, w, h)
            backupPoints.copyInto(wp, 0, 0, n * 4)
            var cmx3 = 0.0; var cmy3 = 0.0
            for (i in 0 until 36) { val idx = GeometryUtils.BASE_INDICES[i]
                cmx3 += pos[idx * 2]; cmy3 += pos[idx * 2 + 1] }
            cmx3 /= 36.0; cmy3 /= 36.0
            // For each factor in scaleRange, contour edges 5 through 32 are sampled at t = 0 and
            // 0.5, with edge 32 only at 0. Samples are scaled about the contour centroid and
            // dropped if outside the frame. The rest are inverted in two steps against the grid
            // built without contour slimming, then appended.
            for (pf in FaceMath.scaleRange) {
                for (i in 5 until 33) {
                    val idx = GeometryUtils.BASE_INDICES[i]; val ni = GeometryUtils.BASE_INDICES[(i + 1) % 36]
                    val sc = if (i == 32) 1 else 2
                    for (s in 0 until sc) { val t = s / 2.0
                        val px0 = pos[idx * 2] * (1 - t) + pos[ni * 2] * t
                        val py0 = pos[idx * 2 + 1] * (1 - t) + pos[ni * 2 + 1] * t
                        val addPx = (px0 - cmx3) * pf + cmx3
                        val addPy = (py0 - cmy3) * pf + cmy3
                        if (addPx < 0.0 || addPy < 0.0 || addPx > w || addPy > h) continue
                        var x = addPx; var y = addPy
                        for (iter in 0 until 2) { warpPoint(x, y, 1.0, p); x += addPx - p[0]; y += addPy - p[1] }
                        val oi = n * 4
                        wp[oi] = x.toFloat(); wp[oi + 1] = y.toFloat()
                        wp[oi + 2] = addPx.toFloat(); wp[oi + 3] = addPy.toFloat()
                        n++
                    } }
            }
            pointCount = n
            buildGrid(pointCount, cellMin, w, h)
        }
        // Face-size gate: span is hypot(w / 95, h / 53), and sWarp comes from
        // FaceMath.smoothstepFloat over 2..4.5 of spineLen / span. Example: 1080 × 1920 gives span
        // ≈ 38, so spineLen 171 gives a ratio of 4.5.
        val span = hypot(w / 95.0, h / 53.0); val sRatio = (spineLen / span)
        val sWarp = FaceMath.smoothstepFloat(2f, 4.5f, sRatio.toFloat()).toDouble()
        // The check grid keeps every fourth column and row plus the last; for example, 60 columns
        // give 0, 4, …, 56, 59, which is 16 entries. Only gridWidth is compared, because buildMesh
        // always pairs 60 with 84.
        if (cachedGridWidth != gridWidth) {
            val vx = ArrayList<Int>(); for (gx in 0 until gridWidth step 4) vx.add(gx)
            if (vx.last() != gridWidth - 1) vx.add(gridWidth - 1)
            val vy = ArrayList<Int>(); for (gy in 0 until gridHeight step 4) vy.add(gy)
            if (vy.last() != gridHeight - 1) vy.add(gridHeight - 1)
            gridXIndices = vx.toIntArray(); gridYIndices = vy.toIntArray()
            val sw = vx.size; val sh = vy.size
            val tris = IntArray((sw - 1) * (sh - 1) * 6); var t = 0
            for (sy in 0 until sh - 1) for (sx in 0 until sw - 1) {
                val a = sy * sw + sx; val b = a + 1; val d = a + sw; val e = d + 1
                tris[t++] = a; tris[t++] = d; tris[t++] = b; tris[t++] = b; tris[t++] = d; tris[t++] = e }
            gridTriangles = tris
            gridOffsets = FloatArray(sw * sh * 2)
            gridDeltas = FloatArray(sw * sh * 2)
            cachedGridWidth = gridWidth
        }
        var sMax = 1.0
        // Each check node is warped at sWarp in pixels with y flipped, and gridDeltas stores the
        // resulting texture-space offset. FaceMath.maxSafeScale with 0.6 over these gives sMax;
        // with sWarp zero, sMax stays 1.
        if (sWarp > 0.0) {
            var i = 0
            for (gy in gridYIndices) for (gx in gridXIndices) {
                val origU = gridU[gx]; val origV = gridV[gy]
                warpPoint(origU * w, (1.0 - origV) * h, sWarp, tmpPoint)
                gridOffsets[i] = origU.toFloat(); gridOffsets[i + 1] = origV.toFloat()
                gridDeltas[i] = (tmpPoint[0] / w - origU).toFloat()
                gridDeltas[i + 1] = (1.0 - tmpPoint[1] / h - origV).toFloat(); i += 2 }
            sMax = FaceMath.maxSafeScale(gridOffsets, gridDeltas, gridTriangles, 0.6)
        }
        // Ease the scale towards the fold-free limit between frames
        val prevScale = scale
        var limit = 1.0
        var z = sMax
        // With a previous strength, z is the larger of sMax and prevScale − 0.03, capped at
        // prevScale + 0.005 and at 1. Scale therefore falls at most 0.03 and rises at most 0.005
        // per frame. If that leaves z above sMax, the 0.52 maxSafeScale result caps it. Example:
        // prevScale 1 and sMax 0.5 give 0.97 before that cap.
        if (prevStrength > 0f) { z = max(sMax, prevScale - 0.03); z = min(z, min(prevScale + 0.005, 1.0)) }
        if (z > sMax) {
            limit = FaceMath.maxSafeScale(gridOffsets, gridDeltas, gridTriangles, 0.52)
        }
        if (z > limit) z = limit
        scale = z
        prevStrength = strength
        // warpPointScaled uses amount, so the output strength combines the caller's strength, the
        // face-size gate and the eased scale.
        amount = (strength * sWarp * z).toFloat()
        // outputCoords is reset to the current undeformed layout.
        gridCoords.copyInto(outputCoords, 0, 0, gridCoords.size)
        dirty = true
    }

    /**
     * Per-frame entry point. It scales the landmarks, refreshes the landmark-to-texture basis when
     * needed and lays out grid texture coordinates. It then runs computeWarp only when the face
     * basis length is positive, and returns whether it did.
     */
    fun update(
        landmarks: FloatArray, width: Float, height: Float, params: ReshapeParams,
        strength: Float, leftEyebrow: IntArray, rightEyebrow: IntArray,
        lips: IntArray, scaleX: Float, scaleY: Float, outWidth: Float, outHeight: Float
    ): Boolean {
        val w = width; val h = height
        // A scaled copy is made only when either scale differs from 1, and at most 478 landmarks
        // are copied.
        val lm = if (scaleX != 1f || scaleY != 1f) {
            val n = minOf(landmarks.size, scaledLandmarks.size) / 3
            for (i in 0 until n) { val b = i * 3
                scaledLandmarks[b] = landmarks[b] * scaleX
                scaledLandmarks[b + 1] = landmarks[b + 1] * scaleY
                scaledLandmarks[b + 2] = landmarks[b + 2] }
            scaledLandmarks
        } else landmarks
        val bw = w * scaleX; val bh = h * scaleY
        val t0 = System.nanoTime()
        val cg = faceBasis
        FaceMath.computeBasis(lm, cg)
        // The basis is cached per input size. It is recomputed on the first call or when width or
        // height changes, but not when mirrored, flipMode or the offsets change alone. Three
        // corners mapped by transformPoint give the origin and the two axis vectors.
        if (!initialized || w != lastInputX || h != lastInputY) {
            lastInputX = w; lastInputY = h; initialized = true
            val m = mirrored; val fm = flipMode; val ox = offsetX; val oy = offsetY
            val ident = Transform2D.IDENTITY
            val buf = anchorBuf
            GeometryUtils.transformPoint(0f, 0f, w, h, m, fm, ox, oy, buf, ident)
            val x0 = buf[0]; val y0 = buf[1]
            GeometryUtils.transformPoint(w, 0f, w, h, m, fm, ox, oy, buf, ident)
            val xx = buf[0] - x0; val xy = buf[1] - y0
            GeometryUtils.transformPoint(0f, h, w, h, m, fm, ox, oy, buf, ident)
            val yx = buf[0] - x0; val yy = buf[1] - y0
            // A near-zero determinant means the axes are collinear, so the default vertical flip
            // is used instead.
            val det = xx * yy - xy * yx
            if (abs(det) < 1e-9f) { originX = 0f; originY = 1f; axisXX = 1f; axisXY = 0f; axisYX = 0f; axisYY = -1f }
            else { originX = x0; originY = y0; axisXX = xx; axisXY = xy; axisYX = yx; axisYY = yy }
        }
        val ws = cg.length
        // horiz is true when image x changes u more than v. In that case image x samples fill grid
        // columns; otherwise they fill grid rows.
        val horiz = abs(axisXX) >= abs(axisXY)
        val ggw = gridWidth; val ggh = gridHeight
        val nu = if (horiz) ggw else ggh; val nv = if (horiz) ggh else ggw
        val bw2 = bw.toDouble(); val bh2 = bh.toDouble()
        val dMin = if (horiz) originX else originY; val dSlope = if (horiz) axisXX else axisXY
        // Finds the pixels along each axis whose texture coordinate lies in 0..1. clampBuf is
        // shared, so the first result is copied to xMin and xMax before the second call.
        val bounds = clampRange(dMin, dSlope, bw2)
        val xMin = bounds[0]; val xMax = bounds[1]
        val eMin = if (horiz) originY else originX; val eSlope = if (horiz) axisYY else axisYX
        val eBounds = clampRange(eMin, eSlope, bh2)
        val yMin = eBounds[0]; val yMax = eBounds[1]
        val sx = sampleX; val sy = sampleY
        // With a positive basis length, FaceMath.distributeSamples places the samples from the
        // landmark contour box and a box expanded by 1.45. All coordinates are relative to xMin
        // and yMin and are shifted back afterwards.
        if (ws > 0f) {
            var lx0 = Double.POSITIVE_INFINITY; var ly0 = lx0
            var lx1 = Double.NEGATIVE_INFINITY; var ly1 = lx1
            for (i in 0 until 36) { val yi = GeometryUtils.BASE_INDICES[i] * 3
                val xv = lm[yi].toDouble(); val yv = lm[yi + 1].toDouble()
                if (xv < lx0) lx0 = xv
                if (xv > lx1) lx1 = xv
                if (yv < ly0) ly0 = yv
                if (yv > ly1) ly1 = yv }
            val cmx = (lx0 + lx1) * 0.5; val cmy = (ly0 + ly1) * 0.5
            FaceMath.distributeSamples(xMax - xMin, lx0 - xMin, lx1 - xMin, cmx - (cmx - lx0) * 1.45 - xMin, (lx1 - cmx) * 1.45 + cmx - xMin,
                ws.toDouble(), sx, nu, scratchA, scratchB)
            FaceMath.distributeSamples(yMax - yMin, ly0 - yMin, ly1 - yMin, cmy - (cmy - ly0) * 1.45 - yMin, (ly1 - cmy) * 1.45 + cmy - yMin,
                ws.toDouble(), sy, nv, scratchA, scratchB)
            if (xMin != 0.0) for (i in 0 until nu) sx[i] = sx[i] + xMin
            if (yMin != 0.0) for (i in 0 until nv) sy[i] = sy[i] + yMin
        } else {
            // Otherwise samples are uniform; for example, 0..1080 over 60 samples gives a step of
            // 1080 / 59 ≈ 18.3 px.
            val xd = xMax - xMin; val yd = yMax - yMin
            for (i in 0 until nu) sx[i] = xMin + xd * i / (nu - 1)
            for (i in 0 until nv) sy[i] = yMin + yd * i / (nv - 1)
        }
        val us = gridU; val vs = gridV
        // Pixel samples are mapped to texture u and v through the affine basis, then normalised to
        // run from exactly 0 to 1.
        for (i in 0 until ggw) {
            val s = if (horiz) sx[i] else sy[i]
            us[i] = if (horiz) originX + s / bw2 * axisXX else originX + s / bh2 * axisYX
        }
        for (i in 0 until ggh) {
            val s = if (horiz) sy[i] else sx[i]
            vs[i] = if (horiz) originY + s / bh2 * axisYY else originY + s / bw2 * axisXY
        }
        normalizeRange(us, ggw); normalizeRange(vs, ggh)
        val gc = gridCoords
        for (j in 0 until ggh) for (i in 0 until ggw) {
            val c = (j * ggw + i) * 2
            gc[c] = us[i].toFloat(); gc[c + 1] = vs[j].toFloat()
            clipCoords[c] = us[i].toFloat() * 2f - 1f; clipCoords[c + 1] = vs[j].toFloat() * 2f - 1f }
        // dirty is cleared here, and computeWarp sets it again.
        val t1 = System.nanoTime(); lastFrameNanos = t1 - t0; dirty = false
        // Without a positive basis length, the output is the undeformed layout and no warp is
        // built. The negated test also catches NaN.
        if (!(cg.length > 0f)) {
            gc.copyInto(outputCoords, 0, 0, gc.size); lastMeshNanos = 0L; return false
        }
        val outW = if (outWidth > 0f) outWidth else w
        val outH = if (outHeight > 0f) outHeight else h
        computeWarp(landmarks, w, h, params, strength, outW, outH)
        lastMeshNanos = System.nanoTime() - t1; return true
    }

    /**
     * Solves gridMin + gridSlope · t / dim ∈ [0, 1] for t, clipped to [0, dim]. Example: gridMin
     * 1, slope −1 and dim 1920 give t between 0 and 1920. A near-zero slope or an empty interval
     * returns the full [0, dim]. The result lives in clampBuf.
     */
    fun clampRange(gridMin: Float, gridSlope: Float, dim: Double): DoubleArray {
        if (abs(gridSlope) < 1e-9f) { clampBuf[0] = 0.0; clampBuf[1] = dim; return clampBuf }
        val t0 = (0.0 - gridMin) / gridSlope * dim; val t1 = (1.0 - gridMin) / gridSlope * dim
        clampBuf[0] = maxOf(0.0, minOf(t0, t1)); clampBuf[1] = minOf(dim, maxOf(t0, t1))
        if (!(clampBuf[1] > clampBuf[0])) { clampBuf[0] = 0.0; clampBuf[1] = dim }
        return clampBuf
    }

    /**
     * Reverses a descending run, clamps values to 0..1 and pins the ends to exactly 0 and 1; for
     * example, 0.9, 0.5, 0.1 becomes 0, 0.5, 1. count must be at least 1.
     */
    fun normalizeRange(values: DoubleArray, count: Int) {
        if (values[0] > values[count - 1]) { var i = 0; var j = count - 1
            while (i < j) { val tmp = values[i]; values[i] = values[j]; values[j] = tmp; i++; j-- } }
        for (i in 0 until count) values[i] = (minOf(1.0, maxOf(0.0, values[i])))
        values[0] = 0.0; values[count - 1] = 1.0
    }

    fun delta(arr: DoubleArray, index: Int, dx: Double, dy: Double) {
        arr[index * 2] += dx; arr[index * 2 + 1] += dy
    }

    /**
     * This and deltaWithShape both add the move to main and to extra. The extra array a caller
     * passes decides which later pass can remove that move.
     */
    fun deltaWithPatch(extra: DoubleArray, main: DoubleArray, index: Int, dx: Double, dy: Double) {
        delta(main, index, dx, dy)
        extra[index * 2] += dx; extra[index * 2 + 1] += dy
    }

    fun deltaWithShape(extra: DoubleArray, main: DoubleArray, index: Int, dx: Double, dy: Double) {
        delta(main, index, dx, dy)
        extra[index * 2] += dx; extra[index * 2 + 1] += dy
    }

    /**
     * Writes one control point as displaced x, y (destination plus delta), then destination x, y,
     * and returns the next index. n must stay below MAX_POINTS.
     */
    fun emitVertex(
        n: Int,
        out: FloatArray,
        dstX: Double,
        dstY: Double,
        delX: Double,
        delY: Double
    ): Int {
        out[n * 4] = (dstX + delX).toFloat()
        out[n * 4 + 1] = (dstY + delY).toFloat()
        out[n * 4 + 2] = dstX.toFloat()
        out[n * 4 + 3] = dstY.toFloat()
        return n + 1
    }

    /**
     * Returns the coordinate of a landmark along (sux, suy) relative to (cx, cy), in spineLen
     * units; for example, 150 px along the axis with spineLen 300 gives 0.5. ny does the same
     * along the second axis.
     */
    fun nx(
        pos: DoubleArray,
        cx: Double,
        sux: Double,
        cy: Double,
        suy: Double,
        spineLen: Double,
        index: Int
    ): Double {
        return ((pos[index * 2] - cx) * sux + (pos[index * 2 + 1] - cy) * suy) / spineLen
    }

    fun ny(
        pos: DoubleArray,
        cx: Double,
        svx: Double,
        cy: Double,
        svy: Double,
        spineLen: Double,
        index: Int
    ): Double {
        return ((pos[index * 2] - cx) * svx + (pos[index * 2 + 1] - cy) * svy) / spineLen
    }

    // Smooths the deltas along the vertex chain, keeping both ends fixed
    fun smoothMesh(deltas: DoubleArray) {
        // Runs ten passes of a 0.25, 0.5, 0.25 filter over the BASE_INDICES chain. Each pass first
        // copies the chain into contourBuffer, so every vertex reads its neighbours from the
        // previous pass. For example, deltas 0, 4, 0 give 2 in the middle after one pass.
        val verts = GeometryUtils.BASE_INDICES
        val hc = verts.size
        val cg = contourBuffer
        for (iter in 0 until 10) {
            for (i in 0 until hc) { val idx = verts[i]
                cg[i * 2] = deltas[idx * 2]; cg[i * 2 + 1] = deltas[idx * 2 + 1] }
            for (i in 1 until hc - 1) { val idx = verts[i] * 2
                deltas[idx] = cg[(i - 1) * 2] * 0.25 + cg[i * 2] * 0.5 + cg[(i + 1) * 2] * 0.25
                deltas[idx + 1] = cg[(i - 1) * 2 + 1] * 0.25 + cg[i * 2 + 1] * 0.5 + cg[(i + 1) * 2 + 1] * 0.25 }
        }
    }

    fun scale() = scale
    fun isDirty() = dirty

    companion object {
        const val GRID_DIM = 60
        const val GRID_DIM_HI = 84
        private const val MAX_POINTS = 1024
        /**
         * Clamped Hermite step: 0 at edge0, 1 at edge1 and t²(3 − 2t) in between, so the midpoint
         * gives 0.5.
         */
        fun smoothstep(edge0: Double, edge1: Double, x: Double): Double { val t = ((x - edge0) / (edge1 - edge0)).let { if (it < 0.0) 0.0 else if (it > 1.0) 1.0 else it }; return t * t * (3.0 - 2.0 * t) }
    }
}

/*
 * Fits a scaled rotation plus translation that maps the weighted basis points onto target points
 * derived from landmark coordinates. The caller writes per-landmark coordinates into jx, jy and jz
 * in pointIndices order, calls updateJacobian to turn them into target points, then calls solve,
 * which fills quaternion (a 3x3 rotation matrix), scaleScratch and translation. solve builds
 * weighted centroids and a cross-covariance, forms a symmetric 4x4 matrix, diagonalizes it by
 * Jacobi rotations and takes the eigenvector of the largest eigenvalue as the rotation quaternion.
 * All scratch arrays are allocated once and reused.
 */
package app.render

/**
 * Closed-form similarity solver: the optimal scale + rotation (Horn's quaternion method via
 * a Jacobi eigensolve of a symmetric 4x4) and translation that map the weighted basis onto
 * the current landmarks.
 */
class PoseSolver(pointIndices: IntArray, anchorWeights: DoubleArray, basis: DoubleArray) {
    private val count: Int = pointIndices.size
    // The landmark indices the basis rows are ordered by.
    val pointIndices: IntArray = pointIndices.copyOf()
    /**
     * Private copies, so later changes to the constructor's arrays do not affect the fit.
     */
    private val anchorWeights: DoubleArray
    private val basis: DoubleArray
    /**
     * Caller-written inputs, one entry per landmark in pointIndices order, read only by
     * updateJacobian.
     */
    val jx = DoubleArray(count)

    val jy = DoubleArray(count)
    val jz = DoubleArray(count)

    /**
     * Target points, three doubles (x, y, z) per landmark, rebuilt by updateJacobian.
     */
    private val jacobian = DoubleArray(count * 3)
    /**
     * Row-major 4x4 scratch that the Jacobi sweeps diagonalize in place.
     */
    private val symmetric4 = DoubleArray(4 * 4)
    private val eigenvectors = DoubleArray(4 * 4)

    /** Flattened 3x3 row-major quaternion rotation. */
    val quaternion = DoubleArray(3 * 3)
    /**
     * Scale from the last solve, written even when solve then returns false.
     */
    var scaleScratch = 1.0

    /** Translation `(x,y,z)`. */
    val translation = DoubleArray(3)

    var residual = 0.0
        private set

    var scaleFactor = 1.0
        private set

    init {
        require(anchorWeights.size == count && basis.size == count * 3) { "basis arrays disagree" }
        this.anchorWeights = anchorWeights.copyOf()
        this.basis = basis.copyOf()
        var total = 0.0
        for (w in anchorWeights) total += w
        // Weights are divided by their sum, so the weighted sums in solve are means; [1, 3]
        // becomes [0.25, 0.75].
        for (i in 0 until count) this.anchorWeights[i] = anchorWeights[i] / total
    }

    /** Rebuilds [jacobian] from the landmark coordinates, [xyScale] and [zTranslation]. */
    fun updateJacobian(xyScale: Double, zTranslation: Double) {
        val oz = 1.0
        val tz = zTranslation
        for (i in 0 until count) {
            // Example: x=0.5, y=0.2, z=0, zTranslation=0, xyScale=2 gives t=0.5 and the target
            // (0.25, 0.1, -0.5).
            val t = (jz[i] - tz + oz) / xyScale
            val base = i * 3
            jacobian[base] = jx[i] * t / 1.0
            jacobian[base + 1] = jy[i] * t / 1.0
            jacobian[base + 2] = -t
        }
    }

    /** Horn's method for estimating the pose from the basis and jacobian. */
    fun solve(): Boolean {
        var meanBasisX = 0.0
        var meanBasisY = 0.0
        var meanBasisZ = 0.0
        var meanJacX = 0.0
        var meanJacY = 0.0
        var meanJacZ = 0.0
        // Weighted centroids of the basis and target points.
        for (i in 0 until count) {
            val w = anchorWeights[i]
            val base = i * 3
            meanBasisX += basis[base] * w
            meanBasisY += basis[base + 1] * w
            meanBasisZ += basis[base + 2] * w
            meanJacX += jacobian[base] * w
            meanJacY += jacobian[base + 1] * w
            meanJacZ += jacobian[base + 2] * w
        }
        var sxx = 0.0
        var sxy = 0.0
        var sxz = 0.0
        var syx = 0.0
        var syy = 0.0
        var syz = 0.0
        var szx = 0.0
        var szy = 0.0
        var szz = 0.0
        var basisVariance = 0.0
        // Each s_ab sums weight times centered basis component a times centered target component
        // b; basisVariance is the weighted spread of the basis about its centroid.
        for (i in 0 until count) {
            val base = i * 3
            val dbx = basis[base] - meanBasisX
            val dby = basis[base + 1] - meanBasisY
            val dbz = basis[base + 2] - meanBasisZ
            val djx = jacobian[base] - meanJacX
            val djy = jacobian[base + 1] - meanJacY
            val djz = jacobian[base + 2] - meanJacZ
            val w = anchorWeights[i]
            sxx += w * dbx * djx
            sxy += w * dbx * djy
            sxz += w * dbx * djz
            syx += w * dby * djx
            syy += w * dby * djy
            syz += w * dby * djz
            szx += w * dbz * djx
            szy += w * dbz * djy
            szz += w * dbz * djz
            basisVariance += w * (dbx * dbx + dby * dby + dbz * dbz)
        }
        // The negated comparison also returns false for NaN; the outputs then keep their values
        // from the previous solve.
        if (!(basisVariance > 0.0)) return false
        val n = symmetric4
        n[0] = sxx + syy + szz
        n[1] = syz - szy
        n[2] = szx - sxz
        n[3] = sxy - syx
        n[5] = sxx - syy - szz
        n[6] = sxy + syx
        n[7] = szx + sxz
        n[10] = -sxx + syy - szz
        n[11] = syz + szy
        n[15] = -sxx - syy + szz
        // Only the upper triangle was filled; mirroring makes the matrix symmetric, as the Jacobi
        // method needs.
        n[4] = n[1]
        n[8] = n[2]
        n[12] = n[3]
        n[9] = n[6]
        n[13] = n[7]
        n[14] = n[11]
        // Starts as the identity and accumulates every rotation, so its columns end as
        // eigenvectors.
        eigenvectors.fill(0.0)
        eigenvectors[0] = 1.0
        eigenvectors[5] = 1.0
        eigenvectors[10] = 1.0
        eigenvectors[15] = 1.0
        // At most 32 sweeps, ending early once the squared upper off-diagonal entries sum below
        // 1e-30.
        for (sweep in 0 until 32) {
            var off = 0.0
            for (p in 0..2) for (k in p + 1..3) {
                val v = n[p * 4 + k]
                off += v * v
            }
            if (off < 1.0e-30) break
            for (p in 0..2) for (q in p + 1..3) {
                val apq = n[p * 4 + q]
                if (Math.abs(apq) < 1.0e-300) continue
                // Takes the smaller-magnitude root t of the rotation tangent, with c and s its
                // cosine and sine, so this rotation zeroes n[p][q].
                val theta = (n[q * 4 + q] - n[p * 4 + p]) / (2 * apq)
                val sgn = if (theta == 0.0) 1.0 else Math.signum(theta)
                val t = sgn / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0))
                val c = 1.0 / Math.sqrt(t * t + 1.0)
                val s = t * c
                // The column and then row update apply the rotation on both sides, keeping n
                // symmetric; the same column update on eigenvectors accumulates the product of
                // rotations.
                for (k in 0..3) { val a = n[k * 4 + p]; val b = n[k * 4 + q]; n[k * 4 + p] = c * a - s * b; n[k * 4 + q] = s * a + c * b }
                for (k in 0..3) { val a = n[p * 4 + k]; val b = n[q * 4 + k]; n[p * 4 + k] = c * a - s * b; n[q * 4 + k] = s * a + c * b }
                for (k in 0..3) { val a = eigenvectors[k * 4 + p]; val b = eigenvectors[k * 4 + q]; eigenvectors[k * 4 + p] = c * a - s * b; eigenvectors[k * 4 + q] = s * a + c * b }
            }
        }
        var qn = 0
        // Diagonal entries sit at indices 0, 5, 10 and 15; the largest eigenvalue picks the column
        // read as quaternion (w, x, y, z).
        for (i in 1..3) if (n[i * 5] > n[qn * 5]) qn = i
        val w = eigenvectors[qn]
        val x = eigenvectors[qn + 4]
        val y = eigenvectors[qn + 8]
        val z = eigenvectors[qn + 12]
        // Quaternion -> rotation matrix.
        val xx = x * x
        val yy = y * y
        val zz = z * z
        val ww = w * w
        // Rotations keep the eigenvector columns orthonormal, so the quaternion has unit length
        // and this matrix is a proper rotation.
        quaternion[0] = ww + xx - yy - zz; quaternion[1] = 2 * (x * y - w * z); quaternion[2] = 2 * (x * z + w * y)
        quaternion[3] = 2 * (x * y + w * z); quaternion[4] = ww - xx + yy - zz; quaternion[5] = 2 * (y * z - w * x)
        quaternion[6] = 2 * (x * z - w * y); quaternion[7] = 2 * (y * z + w * x); quaternion[8] = ww - xx - yy + zz

        val q = quaternion
        // Equals the trace of R times S, with S indexed basis component by target component;
        // dividing by basisVariance gives the scale.
        val traceLikeSum = q[0] * sxx + q[1] * syx + q[2] * szx + q[3] * sxy + q[4] * syy + q[5] * szy + q[6] * sxz + q[7] * syz + q[8] * szz
        val scale = traceLikeSum / basisVariance
        scaleScratch = scale
        // Translation carries the scaled, rotated basis centroid onto the target centroid.
        translation[0] = meanJacX - scale * (q[0] * meanBasisX + q[1] * meanBasisY + q[2] * meanBasisZ)
        translation[1] = meanJacY - scale * (q[3] * meanBasisX + q[4] * meanBasisY + q[5] * meanBasisZ)
        translation[2] = meanJacZ - scale * (q[6] * meanBasisX + q[7] * meanBasisY + q[8] * meanBasisZ)
        // Returns false for a non-positive scale, though rotation and translation are already
        // overwritten.
        return scale > 0.0
    }

    /**
     * POINT_INDICES lists nineteen landmark indices; the constructor uses whichever index array it
     * is given.
     */
    companion object {
        /** Fixed anchor landmark indices. */
        val POINT_INDICES = intArrayOf(10, 151, 9, 8, 108, 337, 67, 297, 109, 338, 168, 6, 197, 127, 356, 162, 389, 234, 454)
    }
}

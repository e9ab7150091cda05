package app.render

/** Delaunay triangulation (Bowyer-Watson) of points given as interleaved x, y coordinates. */
internal object Delaunay {
    /** Returns the triangles as point numbers, three per triangle. */
    fun triangulate(vararg coordinates: Int): IntArray {
        val n = coordinates.size / 2
        val x = DoubleArray(n + 3) { if (it < n) coordinates[it * 2].toDouble() else 0.0 }
        val y = DoubleArray(n + 3) { if (it < n) coordinates[it * 2 + 1].toDouble() else 0.0 }
        // A super-triangle around every point, removed at the end with the triangles that use it.
        val span = (coordinates.maxOrNull() ?: 0) - (coordinates.minOrNull() ?: 0) + 1.0
        val cx = if (n > 0) x.take(n).average() else 0.0
        val cy = if (n > 0) y.take(n).average() else 0.0
        x[n] = cx - 20 * span; y[n] = cy - span
        x[n + 1] = cx; y[n + 1] = cy + 20 * span
        x[n + 2] = cx + 20 * span; y[n + 2] = cy - span
        var triangles = mutableListOf(intArrayOf(n, n + 1, n + 2))
        for (p in 0 until n) {
            val bad = triangles.filter { inCircumcircle(x, y, it, x[p], y[p]) }
            val edges = bad.flatMap { listOf(it[0] to it[1], it[1] to it[2], it[2] to it[0]) }
            // Edges shared by two removed triangles are inside the hole; the rest bound it.
            val boundary = edges.filter { e -> edges.count { it == e || it == e.second to e.first } == 1 }
            triangles = (triangles - bad.toSet()).toMutableList()
            for ((a, b) in boundary) triangles.add(intArrayOf(a, b, p))
        }
        return triangles.filter { t -> t.all { it < n } }.flatMap { it.asList() }.toIntArray()
    }

    private fun inCircumcircle(x: DoubleArray, y: DoubleArray, t: IntArray, px: Double, py: Double): Boolean {
        val ax = x[t[0]] - px; val ay = y[t[0]] - py
        val bx = x[t[1]] - px; val by = y[t[1]] - py
        val cx = x[t[2]] - px; val cy = y[t[2]] - py
        val det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay) +
            (cx * cx + cy * cy) * (ax * by - bx * ay)
        // The sign depends on the triangle's winding.
        val orientation = (x[t[1]] - x[t[0]]) * (y[t[2]] - y[t[0]]) - (y[t[1]] - y[t[0]]) * (x[t[2]] - x[t[0]])
        return if (orientation > 0) det > 0 else det < 0
    }
}

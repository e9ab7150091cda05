package app.render

/** One model node. */
class Node(
    val name: String,
    val values: DoubleArray?,
    val stride: Int,
    val frameIndices: IntArray?,
    val frameWeights: DoubleArray?,
    val frameCount: Int,
    val frameTimes: DoubleArray?
)

package app.render

/** One model node. */
class Node(
    val name: String,
    val matrix: DoubleArray?,
    val mesh: Int,
    val children: IntArray,
    val trs: DoubleArray?,
    val skin: Int,
    val weights: DoubleArray?
)

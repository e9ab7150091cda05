package app.render

internal class Polygon(
    name: String,
    val vertices: ArrayList<HullPoint>,
    val count: Int,
    val weights: DoubleArray,
    val tags: List<*>
)

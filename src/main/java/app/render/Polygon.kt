/*
 * Holds a polygon's vertices, count, weights and tags as read-only properties.
 */
package app.render

class Polygon(
    name: String,
    val vertices: List<Vertex>,
    val count: Int,
    val weights: DoubleArray,
    val tags: List<*>
)

/*
 * A function object that gives a mesh point's u coordinate as its key.
 */
package app.render

internal object PrimaryKeySelector : (MeshPoint) -> Float {
    override fun invoke(point: MeshPoint): Float = point.u
}

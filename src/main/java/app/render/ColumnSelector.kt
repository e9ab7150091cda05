/*
 * Supplies a mesh point's v value, the secondary key in hull sorting.
 */
package app.render

internal object ColumnSelector : (MeshPoint) -> Float {
    override fun invoke(point: MeshPoint): Float = point.v
}

package app.render

internal object ColumnSelector : (HullPoint) -> Float {
    override fun invoke(point: HullPoint): Float = point.y
}

package app.render

/**
 * Sum of the region counts of a freshly loaded [MaskCache].
 */
internal object TotalCountProvider : () -> Int {
    override fun invoke(): Int = MaskCache().also { it.load() }.regions!!.sumOf { it.count }
}

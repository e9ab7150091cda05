package app.render

/**
 * Sum of the region counts of a freshly built [MeshBuilder].
 */
internal object TotalCountProvider : () -> Int {
    override fun invoke(): Int = MeshBuilder().also { it.buildMesh() }.regions.sumOf { (it as MeshDraw).count }
}

package app.render

/** The region mask mesh: its vertex count, taken once from a built MeshBuilder, sizes the region buffer. */
object RegionMask {
    val vertexCapacity = lazy(TotalCountProvider)
}

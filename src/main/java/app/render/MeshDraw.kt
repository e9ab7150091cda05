package app.render

/** One draw of the region mask mesh: GL primitive [mode], region [name], its first vertex and vertex count. */
class MeshDraw(val mode: Int, val name: String, val first: Int, val count: Int)

package app.vap

/** One setFetchResource entry: the animation's tag and the resource that fills it. */
data class FetchEntry(val tag: String, val resource: String)

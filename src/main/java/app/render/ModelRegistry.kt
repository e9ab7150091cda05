package app.render

/** Where model files come from when they are not packaged as assets: a resolver (model, file name) -> File. */
object ModelRegistry {
    @Volatile
    var fileResolver: ((String, String) -> Any?)? = null
}

package app.render

/** A load failure with an error code and message. */
class LoadError(
    code: String,
    message: String
) : GlUtil() {
    /**
     * Code and message are stored exactly as given, without any checks.
     */
    val errorCode: String = code
    val errorMessage: String = message
}

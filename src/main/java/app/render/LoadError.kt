package app.render

/** A load failure with an error code and message. */
class ApplyError(
    code: String,
    message: String
) : ApplyResult() {
    /**
     * Code and message are stored exactly as given, without any checks.
     */
    val code: String = code
    val message: String = message
}

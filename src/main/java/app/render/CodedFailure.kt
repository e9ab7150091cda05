package app.render

/** Failure carrying an error code and message. */
class CodedFailure(val code: String, val message: String) : LookResult()

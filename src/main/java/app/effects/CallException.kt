package app.effects

/** A call refused with a channel error [code] (e.g. E_ARGS) and its message. */
class CallException(val code: String, message: String) : Exception(message)

package app.render

/** Failure carrying an error code and message. */
class CodedException(val code: String, val message: String) :
  RenderResult()

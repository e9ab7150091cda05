package app.render

/** One adjustable parameter of the look schema and the range its values are clamped to. */
class ParamRange(val name: String, val min: Float, val max: Float)

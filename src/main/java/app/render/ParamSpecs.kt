package app.render

/** The look schema: the adjustable parameters of each group, with their ranges. */
class ParamSpecs(
    val toneParams: ArrayList<ParamRange>,
    val regionParams: ArrayList<ParamRange>,
    val reshapeParams: ArrayList<ParamRange>,
    val faceParams: ArrayList<ParamRange>,
)

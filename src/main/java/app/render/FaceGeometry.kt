package app.render

/** A face basis (FaceMath.computeBasis): origin between the eye corners, eye distance, and the axis
 *  (sine, cosine) across the eye line towards the chin. */
class FaceGeometry {
    var originX = 0f
    var originY = 0f
    var length = 0f
    var sine = 0f
    var cosine = 1f
}

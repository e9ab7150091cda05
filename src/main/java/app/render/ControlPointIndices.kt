package app.render

/**
 * The landmarks FaceWarper moves off the face oval (eyes, brows, nose, lips), each once, in
 * ascending order: its control points. The oval's own moves reach the warp through its contour
 * samples.
 */
object ControlPointIndices {
    val INSTANCE: () -> IntArray = {
        (Diag.leftEyeRing + Diag.rightEyeRing + FaceMath.leftBrowIndices + FaceMath.rightBrowIndices +
            FaceMath.noseIndices + FaceMath.noseSlimIndices + FaceMath.noseAnchorIndices +
            FeatureIndices.outerLip + FeatureIndices.innerLip).distinct().sorted().toIntArray()
    }
}

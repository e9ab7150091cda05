package app.render

/**
 * [rotationDegrees] is one of 0, 90, 180, 270; a [lensFacing] of [CameraLens.FRONT] means the
 * image is mirrored.
 */
class InputGeometry(
    val rotationDegrees: Int,
    val lensFacing: CameraLens
) {
    init {
        require(rotationDegrees == 0 || rotationDegrees == 90 || rotationDegrees == 180 || rotationDegrees == 270) {
            "rotationDegrees must be 0/90/180/270, got $rotationDegrees"
        }
    }

    val isMirrored: Boolean get() = lensFacing == CameraLens.FRONT

    override fun toString(): String = "InputGeometry(rot=$rotationDegrees, lens=$lensFacing, mirrored=$isMirrored)"

    companion object {
        /** Front camera with the frame rotated by 270°. */
        val FRONT = InputGeometry(270, CameraLens.FRONT)
    }
}

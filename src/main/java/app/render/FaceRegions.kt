package app.render

/**
 * Landmark lists of the region mask. The under-eye strips follow the first ring below each eye of the
 * face-mesh landmarks, as the landmark model's library documents them (rightEyeLower1 / leftEyeLower1).
 */
object FaceRegions {
    @JvmField val UNDER_EYE_RIGHT = intArrayOf(130, 25, 110, 24, 23, 22, 26, 112, 243)
    @JvmField val UNDER_EYE_LEFT = intArrayOf(359, 255, 339, 254, 253, 252, 256, 341, 463)
}

package app.render

/**
 * The lip rings of the face-mesh landmarks as the landmark model's library lists them, from the
 * mouth corner 61 / 78 along the lower lip to the corner 291 / 308 and back along the upper lip;
 * entry i of one ring faces entry i of the other. outerLip is FrameCapture.lipIndices.
 */
object FeatureIndices {
    val outerLip = intArrayOf(
        61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185,
    )
    val innerLip = intArrayOf(
        78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13, 82, 81, 80, 191,
    )
}

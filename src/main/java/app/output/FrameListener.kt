package app.output

/** Told by app/render/EncoderThread when a queued output frame leaves its ring: [skipped] 0 = encoded, 1 = dropped. */
fun interface FrameListener {
    fun onFrameReleased(slot: Int, inputBuffer: Int, inputFbo: Int, stamp: Long, inputTexture: Int, skipped: Int)
}

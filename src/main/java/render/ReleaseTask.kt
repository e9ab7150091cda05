package render

/**
 * The release callback of a frame buffer that wraps a texture it does not own. [kind] 9 is a
 * texture of the effects engine, which the engine keeps and reuses, so releasing the buffer frees
 * nothing.
 */
class ReleaseTask(val kind: Int) : Runnable {
    override fun run() {
    }
}

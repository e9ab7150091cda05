package app.effects

import handlers.DefaultSessionHandler

/**
 * Where a camera session publishes its rendered frames (the WebRTC capturer). A session holds one
 * at a time; the one it replaces is stopped.
 */
interface FrameSource : DefaultSessionHandler {
    /** Names the sink in the session stats. */
    val tag: String

    /** Frames handed on so far. */
    var frameCount: Int

    val stats: Map<String, Any?>

    /** Whether the session feeds this sink from its mirrored output. */
    val mirror: Boolean

    /** Ends delivery for good. */
    override fun stop()

    /** Hands on the oldest frame waiting and drops it from the queue. */
    fun deliverFrame()
}

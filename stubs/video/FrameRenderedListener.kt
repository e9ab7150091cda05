// Stand-in for a renamed media codec frame-rendered listener.
package video

import mediacodec.CodecAdapter

fun interface FrameRenderedListener {
    fun onFrameRendered(codec: CodecAdapter, presentationTimeUs: Long, nanoTime: Long)
}

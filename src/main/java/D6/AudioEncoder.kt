package D6

import android.media.MediaCodec
import android.media.MediaMuxer

// The recorder's encoder: PCM chunks queue in pendingChunks and drain feeds them to the codec and
// writes its output to the muxer's track trackIndex (-1 until the track is added).
class AudioEncoder {
    val pendingChunks: MutableList<ByteArray> = ArrayList()
    var trackIndex = -1
    var codec: MediaCodec? = null
    var muxer: MediaMuxer? = null
    var sampleRate = 44100
    private var queuedBytes = 0L
    private val info = MediaCodec.BufferInfo()

    fun drain() {
        val codec = codec ?: return
        synchronized(pendingChunks) {
            while (pendingChunks.isNotEmpty()) {
                val index = codec.dequeueInputBuffer(0)
                if (index < 0) break
                val chunk = pendingChunks.removeAt(0)
                codec.getInputBuffer(index)!!.put(chunk)
                // 16-bit mono PCM: two bytes per sample.
                codec.queueInputBuffer(index, 0, chunk.size, queuedBytes / 2 * 1_000_000 / sampleRate, 0)
                queuedBytes += chunk.size
            }
        }
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 0)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            // A format or buffer change gives no data; the next buffer is asked for.
            if (index < 0) continue
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                muxer?.writeSampleData(trackIndex, codec.getOutputBuffer(index)!!, info)
            }
            codec.releaseOutputBuffer(index, false)
        }
    }
}

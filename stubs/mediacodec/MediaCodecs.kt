// Stand-in for renamed media codec adapter internals (the adapter interface, its frame-rendered
// callback and the loudness helper).
package mediacodec

import android.media.LoudnessCodecController
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import decoder.SampleCryptoInfo
import java.nio.ByteBuffer
import video.FrameRenderedListener

interface CodecAdapter {
    fun queueInputBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int)
    fun queueSecureInputBuffer(index: Int, cryptoInfo: SampleCryptoInfo, presentationTimeUs: Long, flags: Int)
    fun dequeueInputBufferIndex(): Int
    fun dequeueOutputBufferIndex(bufferInfo: MediaCodec.BufferInfo): Int
    fun getInputBuffer(index: Int): ByteBuffer?
    fun getOutputBuffer(index: Int): ByteBuffer?
    fun getOutputFormat(): MediaFormat
    fun releaseOutputBuffer(index: Int, renderTimestampNs: Long)
    fun skipOutputBuffer(index: Int)
    fun setOutputSurface(surface: Surface)
    fun detachOutputSurface()
    fun setParameters(bundle: Bundle)
    fun setVideoScalingMode(mode: Int)
    fun setOnFrameRenderedListener(listener: FrameRenderedListener, handler: Handler?)
    fun subscribeToVendorParameters(arrayList: ArrayList<*>)
    fun unsubscribeFromVendorParameters(arrayList: ArrayList<*>)
    fun flush()
    fun release()
}

class FrameRenderedCallback(val adapter: CodecAdapter, val listener: FrameRenderedListener, val kind: Int) :
    MediaCodec.OnFrameRenderedListener {
    override fun onFrameRendered(codec: MediaCodec, presentationTimeUs: Long, nanoTime: Long) {
        listener.onFrameRendered(adapter, presentationTimeUs, nanoTime)
    }
}

class LoudnessHelper(val controller: LoudnessCodecController?) {
    val codecs = HashSet<MediaCodec>()

    fun unregister(codec: MediaCodec) {
        if (codecs.remove(codec)) controller?.removeMediaCodec(codec)
    }
}

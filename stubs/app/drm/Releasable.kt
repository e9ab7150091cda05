// Stand-in for media3's package-private MediaCodec buffer enqueuer (renamed; app/detection/MultiAdapter's
// synchronous kind queues straight into its MediaCodec).
package app.drm

import android.os.Bundle
import androidx.media3.decoder.CryptoInfo

interface Releasable {
    fun start()
    fun queueBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int)
    fun queueSecureBuffer(index: Int, cryptoInfo: CryptoInfo, presentationTimeUs: Long, flags: Int)
    fun setParameters(params: Bundle)
    fun flush()
    fun reset()
    fun shutdown()
}

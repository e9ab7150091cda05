// Stand-in for a renamed media sample encryption info.
package decoder

import android.media.MediaCodec

class SampleCryptoInfo {
    val platformInfo = MediaCodec.CryptoInfo()
}

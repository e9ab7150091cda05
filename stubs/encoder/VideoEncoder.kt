// Stand-in for a library's video encoder (SwitchRunnable kind 19 ends its input stream): the codec
// it holds, when one is set up.
package encoder

import android.media.MediaCodec

class VideoEncoder {
    class CodecHolder {
        var codec: MediaCodec? = null
    }

    val codecHolder = CodecHolder()
}

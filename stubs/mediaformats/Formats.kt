// Stand-in for the media library's format internals used by app/bridge/ProviderFactory: the step that
// fills the audio slot of the full-media codec table (kind 4) and a message codec.
package mediaformats

import codecs.CodecEntryBuilder
import codecs.CodecMimes
import io.flutter.plugin.common.StandardMessageCodec

class FormatAction(val kind: Int) : (CodecEntryBuilder) -> Unit {
    override fun invoke(builder: CodecEntryBuilder) {
        if (kind == 4) {
            builder.add(listOf(CodecMimes.AUDIO_MAIN, CodecMimes.AUDIO_ALT, CodecMimes.AUDIO_FALLBACK), CodecMimes.audioDefaults())
        }
    }
}

class FormatCodec : StandardMessageCodec()

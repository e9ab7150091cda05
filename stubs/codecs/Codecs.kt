// Stand-in for the media library's codec table internals used by app/bridge/ProviderFactory kinds
// 21 and 23: per track slot (0 audio, 1 video), the mime types allowed with their default settings.
package codecs

/** Default settings of a mime type (names to values). */
typealias CodecDefaults = Map<String, Int>

class CodecTableBuilder {
    val entries = LinkedHashMap<Int, LinkedHashMap<String, CodecDefaults>>()
}

class CodecEntryBuilder(val slot: Int, val mimes: LinkedHashMap<String, CodecDefaults>) {
    fun add(types: List<String>, defaults: CodecDefaults) {
        for (type in types) mimes[type] = defaults
    }
}

class CodecTable(val entries: Map<Int, Map<String, CodecDefaults>>)

object CodecMimes {
    const val VIDEO_MAIN = "video/avc"
    const val AUDIO_MAIN = "audio/opus"
    const val AUDIO_ALT = "audio/mp4a-latm"
    const val AUDIO_FALLBACK = "audio/raw"
    const val AUDIO_ONLY_MIME = "audio/mpeg"
    const val AUDIO_EXTRA = "audio/flac"

    fun videoDefaults(): CodecDefaults = mapOf("width" to 1280, "height" to 720, "frame-rate" to 30)

    fun audioDefaults(): CodecDefaults = mapOf("sample-rate" to 48000, "channel-count" to 2)
}

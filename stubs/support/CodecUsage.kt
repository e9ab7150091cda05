// Stand-in for the media library's codec table keys used by app/bridge/ProviderFactory kind 21.
package support

enum class CodecUsage { FULL_MEDIA, AUDIO_SET, AUDIO_VIDEO_SET, AUDIO_PAIR, SINGLE_AUDIO, FALLBACK_AUDIO }

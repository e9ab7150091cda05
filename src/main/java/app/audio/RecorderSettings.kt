package app.audio

// The settings of one recording; path is the file that getMediaInfo describes, sampleRate the
// PCM rate the recorded duration is counted in.
class RecorderSettings @JvmOverloads constructor(val path: String?, val sampleRate: Int = 44100)

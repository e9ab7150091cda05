package app.audio

// The recording's output format; WAV is written as raw PCM through the plug-in's wavWriter.
enum class Encoder {
    WAV,
}

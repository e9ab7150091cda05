package app.audio

// The recorder's lifecycle state; MediaPlugin starts Disposed.
enum class RecorderState {
    Recording,
    Paused,
    Disposed,
}

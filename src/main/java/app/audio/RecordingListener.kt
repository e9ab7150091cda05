package app.audio

// Receives the recorder's events; MediaPlugin only holds it.
interface RecordingListener

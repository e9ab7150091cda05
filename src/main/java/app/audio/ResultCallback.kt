package app.audio

// The callback type that ResultForwarder adapts MethodChannel.Result::success to.
interface ResultCallback

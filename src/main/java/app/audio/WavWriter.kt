package app.audio

import java.io.OutputStream

// The WAV output of a recording: the PCM bytes go to outputStream while it is open, and
// bytesWritten counts them for the header's sizes.
class WavWriter(val outputStream: OutputStream) {
    @Volatile var isOpen = true
    var bytesWritten = 0L
}

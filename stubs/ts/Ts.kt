// Stand-in for renamed MPEG transport/program stream reader internals.
package ts

import android.util.SparseArray
import extractor.OutputSink
import util.ParsableBytes
import util.TimestampAdjust

interface TrackIdSource

interface SectionReader {
    fun setUp(timestampAdjuster: TimestampAdjust, output: OutputSink, idSource: TrackIdSource)
    fun consume(sectionData: ParsableBytes)
}

class TransportStreamReader(val mode: Int) {
    val readers = SparseArray<SectionReaderAdapter?>()
    var remainingPmts = 0
}

class PmtReader(val streamReader: TransportStreamReader, val pid: Int)

class SectionReaderAdapter(val reader: Any)

object StartCodes {
    @JvmStatic
    fun peekInt(data: ByteArray, offset: Int) = ((data[offset].toInt() and 0xFF) shl 24) or
        ((data[offset + 1].toInt() and 0xFF) shl 16) or ((data[offset + 2].toInt() and 0xFF) shl 8) or
        (data[offset + 3].toInt() and 0xFF)
}

object ScrReader {
    /** Reads a pack header's system clock reference, or the unset time when the marker bits are wrong. */
    @JvmStatic
    fun readScr(input: ParsableBytes): Long {
        // Needs only six bytes and checks no ninth-byte marker, while the library's SCR reader
        // reads nine and also requires the low two bits of the ninth set.
        if (input.bytesLeft() < 6) return -9223372036854775807L
        val b = LongArray(6) { input.data[input.offset + it].toLong() and 0xFF }
        if ((b[0] and 0xC4) != 0x44L || (b[2] and 4) != 4L || (b[4] and 4) != 4L || (b[5] and 1) != 1L) {
            return -9223372036854775807L
        }
        return ((b[0] and 0x38) shr 3 shl 30) or ((b[0] and 3) shl 28) or (b[1] shl 20) or
            ((b[2] and 0xF8) shr 3 shl 15) or ((b[2] and 3) shl 13) or (b[3] shl 5) or (b[4] shr 3)
    }
}

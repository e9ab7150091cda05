// Stand-in for renamed media extractor internals (input, output, timestamp search).
package extractor

import util.ParsableBytes
import util.TimestampAdjust
import ts.TrackIdSource

interface ExtractorSource {
    val position: Long
    val length: Long
    fun peekFully(target: ByteArray, offset: Int, length: Int)
}

interface OutputSink

class SearchResult(val type: Int, val timeUs: Long, val bytePosition: Long) {
    companion object {
        @JvmField val NO_RESULT = SearchResult(-3, -9223372036854775807L, -1L)
    }
}

interface TimestampSearcher {
    fun searchTimestamp(extractorInput: ExtractorSource, targetTimestamp: Long): SearchResult
    fun onSeekFinished()
}

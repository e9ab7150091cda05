package com.mivono.user.gc_streaming

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Joins per-segment video files and their audio files into one MP4.
 */
object SegmentMuxer {

    /** Concatenate files with matching track MIME into [out]. No re-encode. */
    fun concat(videos: List<String>, audios: List<String?>, out: String) {
        if (videos.isEmpty()) throw IllegalArgumentException("no segments")
        val mux = MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var started = false
        try {
            val vFmt = trackFormat(videos[0], "video/")
                ?: throw IllegalStateException("no video track in ${videos[0]}")
            // Take the audio format from the first audio file that has an audio track;
            // without one no audio track is added.
            val aProbe = audios.firstNotNullOfOrNull { it?.let { path -> trackFormat(path, "audio/") } }
            val vt = mux.addTrack(vFmt)
            val at = if (aProbe != null) mux.addTrack(aProbe) else -1
            // The orientation hint has to be set before start(), and only the first video's
            // rotation is used.
            vFmt.getIntegerOrNull("rotation-degrees")?.let { mux.setOrientationHint(it) }
            mux.start()
            started = true
            // One buffer is reused for every sample of every file, so it must be large enough for
            // the largest single sample.
            val buf = ByteBuffer.allocate(BUF)
            val info = MediaCodec.BufferInfo()
            var baseUs = 0L
            for (seg in videos.indices) {
                // Video is passed no limit. The returned last-sample time caps that segment's
                // audio and sets the next offset: a last sample at 1_966_667 us moves baseUs by
                // 2_000_000.
                val vDur = copy(videos[seg], "video/", mux, vt, baseUs, Long.MAX_VALUE, buf, info)
                // A segment with no video track or no video samples is skipped along with its
                // audio, and baseUs does not advance for it.
                if (vDur < 0) continue
                val audio = audios.getOrNull(seg)
                if (at >= 0 && audio != null && File(audio).exists()) {
                    // clip audio to video duration (drops excess audio)
                    copy(audio, "audio/", mux, at, baseUs, vDur, buf, info)
                }
                // next segment starts about one frame (at 30 fps) after the last sample
                baseUs += vDur + 33_333
            }
        } finally {
            // stop() is only legal after start(). release() runs in every case, so the muxer is
            // freed even when no video track is found.
            if (started) mux.stop()
            mux.release()
        }
    }

    private const val BUF = 2 * 1024 * 1024

    /** Copy the first track whose MIME starts with [mime]; timestamps shifted by [offsetUs],
     *  samples later than [limitUs] are dropped (audio is truncated to video length).
     *  Returns the time of the last copied sample relative to the first, or -1 if
     *  there is no such track or no sample. */
    private fun copy(
        path: String, mime: String, mux: MediaMuxer, dst: Int,
        offsetUs: Long, limitUs: Long, buf: ByteBuffer, info: MediaCodec.BufferInfo,
    ): Long {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(path)
            val src = (0 until ex.trackCount).firstOrNull { i ->
                ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith(mime) == true
            } ?: return -1
            ex.selectTrack(src)
            var first = -1L
            var last = -1L
            while (true) {
                buf.clear()
                val n = ex.readSampleData(buf, 0)
                if (n < 0) break
                val t = ex.sampleTime
                // The first sample's time is the zero point, so each file is rebased to start at
                // offsetUs whatever its own start time.
                if (first < 0) first = t
                val rel = t - first
                // Copying stops at the first sample past the limit, and no later sample is read.
                if (rel > limitUs) break // beyond video end: stop copying audio
                // Only the extractor's sync flag is carried over, as the codec key-frame flag.
                info.set(0, n, offsetUs + rel, ex.sampleFlags.toCodecFlags())
                mux.writeSampleData(dst, buf, info)
                last = rel
                ex.advance()
            }
            return last
        } finally {
            ex.release()
        }
    }

    private fun trackFormat(path: String, mime: String): MediaFormat? {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(path)
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith(mime) == true) return f
            }
            return null
        } finally {
            ex.release()
        }
    }

    private fun MediaFormat.getIntegerOrNull(key: String): Int? =
        if (containsKey(key)) getInteger(key) else null

    private fun Int.toCodecFlags(): Int =
        if (this and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
}

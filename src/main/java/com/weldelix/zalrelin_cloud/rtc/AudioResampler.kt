/*
 * Converts interleaved 16-bit audio between sample rates. resample sizes the output by the rate
 * ratio. It then interpolates between neighbouring frames when raising the rate, or averages the
 * source frames each output frame covers when lowering it. Equal rates or empty input return the
 * source array itself.
 */
package com.weldelix.zalrelin_cloud.rtc

/**
 * Stateless PCM16 interleaved resampler: linear interpolation on upsample,
 * frame-averaging box filter on downsample.
 */
internal object AudioResampler {

    data class ResampleResult(val samples: ShortArray, val frameCount: Int)

    fun resample(
        src: ShortArray,
        srcFrames: Int,
        srcRate: Int,
        targetRate: Int,
        channels: Int,
    ): ResampleResult {
        if (srcRate == targetRate || srcFrames <= 0 || channels <= 0) {
            return ResampleResult(src, srcFrames)
        }
        /**
         * The output length truncates. For example, 441 frames going from 44100 to 48000 Hz gives
         * 441*48000/44100 = 480 frames. Long math keeps the product from overflowing Int.
         */
        val outFrames = (srcFrames.toLong() * targetRate / srcRate).toInt()
        if (outFrames <= 0) return ResampleResult(ShortArray(0), 0)

        val out =
            if (targetRate > srcRate) {
                upsample(src, srcFrames, outFrames, channels)
            } else {
                downsample(src, srcFrames, outFrames, srcRate, targetRate, channels)
            }
        return ResampleResult(out, outFrames)
    }

    private fun upsample(src: ShortArray, srcFrames: Int, outFrames: Int, channels: Int): ShortArray {
        val out = ShortArray(outFrames * channels)
        // A single source frame has no neighbour to interpolate with, so it is repeated for every
        // output frame.
        if (srcFrames <= 1) {
            for (frame in 0 until outFrames) {
                for (c in 0 until channels) {
                    out[frame * channels + c] = src[c]
                }
            }
            return out
        }
        val ratio = srcFrames.toDouble() / outFrames.toDouble()
        for (outFrame in 0 until outFrames) {
            val srcPos = outFrame * ratio
            var srcFrame = srcPos.toInt()
            // The clamp keeps srcFrame + 1 a valid frame index.
            if (srcFrame > srcFrames - 2) srcFrame = srcFrames - 2
            val frac = (srcPos - srcFrame).toFloat()
            for (c in 0 until channels) {
                val v0 = src[srcFrame * channels + c].toInt()
                val v1 = src[(srcFrame + 1) * channels + c].toInt()
                // The value is clamped to the Short range before narrowing.
                out[outFrame * channels + c] = (v0 + (v1 - v0) * frac).toInt().coerceIn(-32768, 32767).toShort()
            }
        }
        return out
    }

    private fun downsample(
        src: ShortArray,
        srcFrames: Int,
        outFrames: Int,
        srcRate: Int,
        targetRate: Int,
        channels: Int,
    ): ShortArray {
        val out = ShortArray(outFrames * channels)
        val ratio = srcRate.toDouble() / targetRate.toDouble()
        for (outFrame in 0 until outFrames) {
            // Each output frame averages source frames in [start, end). For example, 48000 to
            // 16000 Hz gives ratio 3, so output frame 2 averages source frames 6 to 8.
            val start = (outFrame * ratio).toInt()
            var end = ((outFrame + 1) * ratio).toInt()
            // end is capped at srcFrames, and an empty span writes 0.
            if (end > srcFrames) end = srcFrames
            for (c in 0 until channels) {
                var sum = 0L
                for (srcFrame in start until end) {
                    sum += src[srcFrame * channels + c]
                }
                val count = end - start
                out[outFrame * channels + c] =
                    (if (count > 0) (sum / count).toInt() else 0)
                        .coerceIn(-32768, 32767)
                        .toShort()
            }
        }
        return out
    }
}

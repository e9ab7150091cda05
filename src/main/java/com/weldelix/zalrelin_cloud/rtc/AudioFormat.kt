/*
 * Describes PCM audio by sample bit depth, rate and channel count.
 */
package com.weldelix.zalrelin_cloud.rtc

data class AudioFormat(
    val bitsPerSample: Int,
    val sampleRate: Int,
    val numberOfChannels: Int,
)

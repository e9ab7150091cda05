package com.weldelix.zalrelin_cloud.rtc

/**
 * Checks the shape of a frame handed in for noise suppression: a direct buffer, mono, a known
 * sample rate (frames*100) and a capacity of 4 bytes per frame.
 */
internal object GxNsFrameShape {
  private val RATES = intArrayOf(8_000, 16_000, 24_000, 32_000, 44_100, 48_000)

  /** Sample-Rate aus frames*100, oder null, wenn sie nicht bekannt ist. */
  fun rateOf(numFrames: Int): Int? {
    // One frame holds 10 ms of audio: 480 frames give 48000, 441 give 44100.
    val rate = numFrames * 100
    return if (rate in RATES) rate else null
  }

  /**
   * Null = acceptable frame. Otherwise a stable reason code.
   */
  fun reject(numFrames: Int, capacityBytes: Int, direct: Boolean, channels: Int): String? = when {
    // Checks run in order, and only the first failure is reported.
    !direct -> "buffer_not_direct"
    channels > 1 -> "channels_$channels"
    rateOf(numFrames) == null -> "rate_${numFrames * 100}"
    // Exactly 4 bytes per frame, for example 480 frames need 1920 bytes.
    capacityBytes != numFrames * 4 -> "layout_cap${capacityBytes}_frames$numFrames"
    else -> null
  }
}

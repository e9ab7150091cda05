package com.weldelix.zalrelin_cloud.rtc

/**
 * Eigene AGC-Stufe nur, wenn NS angefordert ist und die AGC-Reihenfolge weder
 * `webrtcBeforeNs` noch `none` ist.
 */
internal object GxNsAgc {
  /**
   * A null or unknown order enables our own AGC whenever NS is requested.
   */
  fun ownOn(requested: Int, agcOrder: String?): Boolean = when (agcOrder) {
    "webrtcBeforeNs", "none" -> false
    else -> requested != 0
  }
}

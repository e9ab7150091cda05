package com.weldelix.zalrelin_cloud.rtc

/**
 * Picks the noise-suppression engine actually used for a request: off when nothing is requested
 * or a Bluetooth route with headset NS is preferred; a requested engine 2 falls back to engine 1
 * on the watchdog, studio slow/suppress, thermal or battery-saver triggers.
 */
internal object GxNsFallback {
  internal data class Decision(val engine: Int, val reason: String)

  fun decide(
    requested: Int,
    requestReason: String,
    watchdogTripped: Boolean,
    thermalHot: Boolean,
    batterySaver: Boolean,
    preferHeadset: Boolean,
    route: String,
    thermalFallback: Boolean = true,
    batterySaverFallback: Boolean = true,
    studioSlow: Boolean = false,
    studioSuppress: Boolean = false,
  ): Decision = when {
    /**
     * The first matching rule wins: no request, then the headset preference, then the engine-2
     * fallbacks in this order.
     */
    requested == 0 -> Decision(0, requestReason)
    preferHeadset && GxNsRoute.isBluetooth(route) -> Decision(0, "headset_ns")
    /**
     * Only engine 2 falls back. Any other requested value passes through with requestReason.
     */
    requested == 2 && watchdogTripped -> Decision(1, "watchdog_frame")
    requested == 2 && studioSlow -> Decision(1, "studio_slow")
    requested == 2 && studioSuppress -> Decision(1, "studio_suppress")
    /**
     * Only the thermal and battery triggers can be turned off by flags.
     */
    requested == 2 && thermalFallback && thermalHot -> Decision(1, "thermal")
    requested == 2 && batterySaverFallback && batterySaver -> Decision(1, "battery_saver")
    else -> Decision(requested, requestReason)
  }
}

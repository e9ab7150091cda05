package com.weldelix.zalrelin_cloud.rtc

import android.media.AudioManager

/** Route classification for noise suppression. */
object GxNsRoute {
    /**
     * True for both bt-sco and bt-a2dp from of(). "unknown" does not count as Bluetooth.
     */
    fun isBluetooth(route: String) = route.startsWith("bt-")

    /**
     * Only SCO counts as narrowband. A2DP does not.
     */
    fun isNarrowband(route: String) = route == "bt-sco"

    /** Maps the current audio route name to a route id; Bluetooth in a call
     *  or communication mode counts as SCO. */
    fun of(current: String?, audioMode: Int?): String = when (current) {
        "speaker" -> "speaker"
        "wiredHeadset" -> "wired"
        "earpiece" -> "earpiece"
        "usb" -> "usb"
        "bluetooth" -> if (audioMode == AudioManager.MODE_IN_COMMUNICATION ||
            audioMode == AudioManager.MODE_IN_CALL) "bt-sco" else "bt-a2dp"
        else -> "unknown"
    }
}

package com.weldelix.zalrelin_cloud.rtc

import android.media.AudioDeviceInfo

object AudioRoutePolicy {
    const val EARPIECE = "earpiece"
    const val SPEAKER = "speaker"
    const val BLUETOOTH = "bluetooth"
    const val WIRED = "wiredHeadset"
    const val USB = "usb"
    const val SPEAKER_OFF = "speakerOff"
    const val UNKNOWN = "unknown"

    // Same values as android.media.AudioManager's focus-change and mode constants.
    const val FOCUS_GAIN = 1
    const val FOCUS_LOSS = -1
    const val FOCUS_LOSS_TRANSIENT = -2
    const val FOCUS_LOSS_TRANSIENT_CAN_DUCK = -3

    const val MODE_NORMAL = 0
    const val MODE_RINGTONE = 1
    const val MODE_IN_CALL = 2
    const val MODE_IN_COMMUNICATION = 3
    const val MODE_CALL_SCREENING = 4

    fun focusName(change: Int): String =
        when (change) {
            // Transient gains (2, 3, 4) are reported as plain gain.
            FOCUS_GAIN, 2, 3, 4 -> "gain"
            FOCUS_LOSS -> "loss"
            FOCUS_LOSS_TRANSIENT -> "lossTransient"
            FOCUS_LOSS_TRANSIENT_CAN_DUCK -> "lossTransientCanDuck"
            else -> UNKNOWN
        }

    /**
     * MODE_IN_COMMUNICATION and MODE_RINGTONE are not phone-call modes here.
     */
    fun isPhoneCallMode(mode: Int): Boolean =
        mode == MODE_IN_CALL || mode == MODE_CALL_SCREENING

    // A chatroom with an active mic on a Bluetooth headset moves from
    // MODE_NORMAL to MODE_IN_COMMUNICATION; every other case keeps the base mode.
    fun chatroomMode(
        enabled: Boolean,
        micActive: Boolean,
        bluetoothHeadset: Boolean,
        baseMode: Int,
    ): Int =
        if (enabled && micActive && bluetoothHeadset && baseMode == MODE_NORMAL) {
            MODE_IN_COMMUNICATION
        } else {
            baseMode
        }

    // Preferred route order for an explicitly requested route; null when the
    // route is absent or not recognised.
    fun explicitOrder(route: String?): List<String>? =
        when (route) {
            SPEAKER -> listOf(SPEAKER, BLUETOOTH, WIRED, EARPIECE)
            EARPIECE -> listOf(EARPIECE, BLUETOOTH, WIRED, SPEAKER)
            // USB has no order of its own and shares the wired order.
            USB, WIRED -> listOf(WIRED, BLUETOOTH, SPEAKER, EARPIECE)
            // Speaker comes last, so any other available route wins.
            SPEAKER_OFF -> listOf(BLUETOOTH, WIRED, EARPIECE, SPEAKER)
            BLUETOOTH -> listOf(BLUETOOTH, WIRED, SPEAKER, EARPIECE)
            else -> null
        }

    // Whether the current route reflects a requested selection. speakerOff
    // means "anything but the loudspeaker"; when routing is handled, usb
    // is reported as the wired route.
    fun selectionApplied(route: String?, current: String?, routingHandled: Boolean): Boolean {
        // With no requested route there is nothing to apply, so the result is true.
        val expected = route ?: return true
        return if (routingHandled) {
            if (route == SPEAKER_OFF) {
                // The earpiece counts as "not speaker" here. A null or unknown current does not.
                current != null && current != SPEAKER && current != UNKNOWN
            } else {
                // For example, route usb with current wiredHeadset gives true.
                current == (if (route == USB) WIRED else expected)
            }
        } else {
            if (route == SPEAKER_OFF) {
                // Without handled routing, only an external device counts. The earpiece gives
                // false.
                current == BLUETOOTH || current == WIRED || current == USB
            } else {
                current == expected
            }
        }
    }

    fun consistentCurrent(current: String, available: List<String>, fallback: String): String {
        // unknown is kept even when it is not listed. Otherwise the fallback is tried, then the
        // first available route, and unknown for an empty list.
        if (current != UNKNOWN && current !in available) {
            if (fallback in available) return fallback
            return available.firstOrNull() ?: UNKNOWN
        }
        return current
    }

    /**
     * null means an unlisted type. UNKNOWN means a recognised output with no route.
     */
    fun routeOfDeviceType(type: Int): String? =
        when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
            -> SPEAKER
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> EARPIECE
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST,
            AudioDeviceInfo.TYPE_HEARING_AID,
            -> BLUETOOTH
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            -> WIRED
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            -> USB
            // Line, HDMI, dock and aux outputs have no route of their own.
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC,
            AudioDeviceInfo.TYPE_DOCK,
            AudioDeviceInfo.TYPE_AUX_LINE,
            AudioDeviceInfo.TYPE_HDMI_EARC,
            AudioDeviceInfo.TYPE_DOCK_ANALOG,
            -> UNKNOWN
            else -> null
        }

    // A2DP, BLE headset/speaker or hearing-aid outputs select bluetooth;
    // otherwise wired, then USB, then the speaker.
    fun mediaRouteOf(outputTypes: Collection<Int>): String {
        val mapped = outputTypes.mapNotNull { routeOfDeviceType(it) }.toSet()
        // TYPE_BLUETOOTH_SCO is not checked here, and BLUETOOTH in mapped is never tested, so SCO
        // alone yields wired, usb or speaker.
        if (outputTypes.any { type ->
                type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
                    type == AudioDeviceInfo.TYPE_HEARING_AID
            }
        ) {
            return BLUETOOTH
        }
        // Empty input, earpiece or unknown-only outputs all give speaker.
        return when {
            WIRED in mapped -> WIRED
            USB in mapped -> USB
            else -> SPEAKER
        }
    }
}

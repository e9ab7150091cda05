// Stand-ins for renamed audio-output internals (app/bridge/MediaTask kinds 16 and 17): the routing
// listener, the sink and its capabilities receiver, the capabilities of a device.
package audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo

class RoutingListener(val handler: Any?, val owner: Any?, var callback: Any?)

class AudioCapabilities(val device: AudioDeviceInfo?, val attributes: AudioAttributes?) {
    companion object {
        fun forDevice(context: Context, attributes: AudioAttributes?, device: AudioDeviceInfo?) =
            AudioCapabilities(device, attributes)
    }
}

open class CapabilitiesReceiver(val context: Context, val audioAttributes: AudioAttributes?) {
    var routedDevice: AudioDeviceInfo? = null
    var capabilities: AudioCapabilities? = null

    fun onCapabilitiesChanged(newCapabilities: AudioCapabilities) {
        capabilities = newCapabilities
    }
}

open class AudioSinkImpl(val capabilitiesReceiver: CapabilitiesReceiver?)

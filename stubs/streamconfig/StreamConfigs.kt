// Stand-in for the camera library's stream configuration (type, size, use) and its factory, used by
// app/bridge/ProviderFactory kinds 24 and 25.
package streamconfig

import cameraimpl.StreamSize
import cameraimpl.StreamType

data class StreamConfig(val type: StreamType, val size: StreamSize, val use: Long)

object StreamConfigs {
    fun create(type: StreamType, size: StreamSize, use: Long) = StreamConfig(type, size, use)
}

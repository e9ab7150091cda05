// Stand-in for the camera library's stream-combination internals (stream type, size, use and a
// combination of streams) that app/bridge/ProviderFactory kinds 24 and 25 build their tables from.
package cameraimpl

import streamconfig.StreamConfig

enum class StreamType { PRIV, YUV }

enum class StreamSize { X_VGA, S720P_16_9, S1080P_16_9, S1080P_4_3, S1440P_16_9, UHD, MAXIMUM_16_9, MAXIMUM_4_3 }

object StreamDefaults {
    const val DEFAULT_USE = 0L
}

/** The streams one session may run at once. */
class StreamCombination {
    val configs = ArrayList<StreamConfig>()

    fun addConfig(config: StreamConfig): Boolean = configs.add(config)
}

// Stand-in for the camera library's combination-building steps used by app/bridge/ProviderFactory
// kind 25.
package surfacesteps

import cameraimpl.StreamCombination
import cameraimpl.StreamSize
import cameraimpl.StreamType
import streamconfig.StreamConfig
import streamconfig.StreamConfigs

object CombinationSteps {
    /** Adds [config], then a stream of [type] at [size] for [use]. */
    fun addConfigs(combination: StreamCombination, config: StreamConfig, type: StreamType, size: StreamSize, use: Long) {
        combination.addConfig(config)
        combination.addConfig(StreamConfigs.create(type, size, use))
    }

    /** Adds [combination] to [list] and starts the next one. */
    fun addAndNext(list: MutableList<StreamCombination>, combination: StreamCombination): StreamCombination {
        list.add(combination)
        return StreamCombination()
    }
}

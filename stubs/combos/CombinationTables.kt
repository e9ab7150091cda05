// Stand-in for the camera library's combination table helper used by app/bridge/ProviderFactory kind
// 24: the two-stream combinations of a private stream at one size with each stream type at another.
package combos

import cameraimpl.StreamCombination
import cameraimpl.StreamDefaults
import cameraimpl.StreamSize
import cameraimpl.StreamType
import streamconfig.StreamConfigs

object CombinationTables {
    fun pairsOf(first: StreamSize, second: StreamSize): List<StreamCombination> =
        StreamType.values().map { type ->
            StreamCombination().apply {
                addConfig(StreamConfigs.create(StreamType.PRIV, first, StreamDefaults.DEFAULT_USE))
                addConfig(StreamConfigs.create(type, second, StreamDefaults.DEFAULT_USE))
            }
        }
}

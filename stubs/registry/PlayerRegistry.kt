// Stand-in for the video_player Flutter plug-in's registry of players by id.
package registry

import android.util.LongSparseArray
import videoplayer.plugin.PlayerEntry

class PlayerRegistry {
    val players = LongSparseArray<PlayerEntry>()
}

// Stand-in for the video_player Flutter plug-in's platform-view pieces (player entry, view
// creation parameters and their codec), a pub plug-in that no registry here serves.
package videoplayer.plugin

import androidx.media3.exoplayer.ExoPlayer
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

class PlayerEntry(val player: ExoPlayer)

class VideoViewParams(val playerId: Long)

object VideoViewApi {
    @JvmField val codec: MessageCodec<Any> = StandardMessageCodec.INSTANCE
}

// Stand-in for the platform views of the video_player and webview_flutter plug-ins: a view that
// shows a player's video, or a view as it is.
package views

import android.content.Context
import android.view.SurfaceView
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import io.flutter.plugin.platform.PlatformView

class PlatformViewHolder(private val view: View, private val player: ExoPlayer?) : PlatformView {
    constructor(view: View) : this(view, null)

    constructor(context: Context, player: ExoPlayer) : this(SurfaceView(context), player) {
        player.setVideoSurfaceView(view as SurfaceView)
    }

    override fun getView() = view

    override fun dispose() {
        (view as? SurfaceView)?.let { player?.clearVideoSurfaceView(it) }
    }
}

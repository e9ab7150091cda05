// Stand-in for the video-animation renderer's view (the library's animation view), which no
// registry here serves. It renders nothing: it opens the asset or file it is given through the
// project's file container and starts the project's AnimationPlayer on it; the surface is ready
// as soon as it is asked for.
package zalrelin.player

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.view.TextureView
import android.widget.FrameLayout
import anim.AnimListener
import com.google.android.gms.internal.auth.c0_2
import fetch.ResourceFetcher
import java.io.File
import java.io.IOException
import vap.scale.ScaleType

class VapView(context: Context) : FrameLayout(context) {
    val player = AnimationPlayer(this)
    var animListener: AnimListener? = null
    var fetchResource: ResourceFetcher? = null
    var lastFileContainer: c0_2? = null
    var textureView: TextureView? = null
    var scale = ScaleType.FIT_CENTER
        private set
    val sizeInfo = SizeInfo()
    private val mainHandler = ObjectFactory.MAIN_HANDLER.invoke() as Handler
    private val proxyListener by lazy(PlayerAction(this, 0))

    init {
        player.listener = proxyListener as PlayerListenerProxy
    }

    fun setScaleType(type: ScaleType) {
        scale = type
    }

    fun setMute(mute: Boolean) {
        player.isMute = mute
    }

    fun playAsset(assetManager: AssetManager, path: String) {
        val container = try {
            c0_2(assetManager, path)
        } catch (e: IOException) {
            player.listener?.onFailed(FILE_ERROR, "0x7 file can't read")
            return
        }
        startPlay(container)
    }

    fun playFile(file: File) {
        val container = try {
            c0_2(file, FILE_CONTAINER)
        } catch (e: IOException) {
            player.listener?.onFailed(FILE_ERROR, "0x7 file can't read")
            return
        }
        startPlay(container)
    }

    private fun startPlay(container: c0_2) {
        mainHandler.post { CallbackTask(0, this, container).invoke() }
    }

    /** The stand-in has a surface as soon as one is asked for; a parked start then runs. */
    fun prepareSurface() {
        mainHandler.post {
            player.isSurfaceAvailable = true
            val start = player.pendingStart
            player.pendingStart = null
            start?.run()
        }
    }

    fun hideView() {
        mainHandler.post { PlayerAction(this, 1).invoke() }
    }

    class SizeInfo {
        var videoWidth = 0
        var videoHeight = 0
    }

    companion object {
        const val FILE_CONTAINER = 16
        const val FILE_ERROR = 10007
    }
}

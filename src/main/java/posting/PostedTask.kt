/*
 * Runs one of two steps on the render thread: kind 1 parses a player's config and then starts it,
 * and any other kind starts a decoder. Kind 1 ends the start in four cases: the parse throws, the
 * parse returns false, no config is left, or the listener rejects the config.
 */
package posting

import com.google.android.gms.internal.auth.c0_2
import vap.AnimationConfig
import zalrelin.player.AnimationPlayer
import zalrelin.player.VideoDecoder

/**
 * Work posted to the render thread. Kind 1 reads the file's config and then starts the player;
 * kind 2 runs the decoder on the file.
 */
class PostedTask(val kind: Int, val target: Any, val fileContainer: c0_2) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val player = target as AnimationPlayer
                val valid = try {
                    player.holder.parseConfig(fileContainer, player.videoMode, player.fps)
                } catch (e: Exception) {
                    false
                }
                val config = player.holder.b as AnimationConfig?
                if (!valid || config == null || player.listener?.onConfigReady(config) == false) {
                    player.isStartRunning = false
                    // The running flag is cleared first; the decoder then reports error 10005 and
                    // is released.
                    player.videoDecoder?.onFailed(10005, "0x5 vapc config invalid")
                    player.videoDecoder?.release()
                    return
                }
                AnimationPlayer.startPlay(player, fileContainer)
            }
            else -> (target as VideoDecoder).startDecode(fileContainer)
        }
    }
}

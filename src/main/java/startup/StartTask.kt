package startup

import com.google.android.gms.internal.auth.c0_2
import zalrelin.player.AnimationPlayer

/** A start parked until the view's surface is available; running it starts the player again. */
class StartTask(val kind: Int, val player: AnimationPlayer, val fileContainer: c0_2) : Runnable {
    override fun run() {
        AnimationPlayer.startPlay(player, fileContainer)
    }
}

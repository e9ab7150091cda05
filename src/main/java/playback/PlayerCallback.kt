package playback

import zalrelin.player.AnimationPlayer

/** The player's callback object. */
class PlayerCallback(val player: AnimationPlayer)

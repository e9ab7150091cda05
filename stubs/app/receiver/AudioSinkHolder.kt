// Stand-in for a renamed audio-sink listener holder (app/bridge/MediaTask kinds 14 and 15 reach the
// player through it; app/detection/MultiAdapter posts sink errors on its handler).
package app.receiver

import android.os.Handler
import player.PlayerImpl

class AudioSinkListener(val player: PlayerImpl)

class AudioSinkHolder(val listener: AudioSinkListener, val handler: Handler? = null)

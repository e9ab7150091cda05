// Stand-in for a renamed audio-sink listener holder (app/bridge/MediaTask kinds 14 and 15 reach the
// player through it).
package app.receiver

import player.PlayerImpl

class AudioSinkListener(val player: PlayerImpl)

class AudioSinkHolder(val listener: AudioSinkListener)

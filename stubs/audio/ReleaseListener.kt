// Stand-in for a player's renamed audio-sink listener (app/bridge/DispatchRunnable kind 4): told when
// an audio track has been released.
package audio

fun interface ReleaseListener {
    fun onReleased()
}

// Stand-in for a library's surface recorder (SwitchRunnable kind 20 stops it).
package encoder

fun interface SurfaceRecorder {
    fun stop()
}

// Stand-in for renamed camera2-pipe internals (config, threads, camera id trace names).
package pipe

class PipeConfig

class PipeThreads

object CameraIds {
    @JvmStatic
    fun traceName(cameraId: String) = "Camera-$cameraId"
}

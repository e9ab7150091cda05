// Stand-in for CameraX's camera info and quirks under the renamed package; no registry serves CameraX.
package camerainternal

interface CameraInfo

class Quirks(private val quirks: List<Any>) {
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}

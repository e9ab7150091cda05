// Stand-in for CameraX's camera info and quirks under the renamed package; no registry serves CameraX.
package camerainternal

import camera.dynamicrange.DynamicRange

interface CameraInfo {
    fun getSupportedDynamicRanges(): Set<DynamicRange>
}

class Quirks(private val quirks: List<Any>) {
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}

// Stand-in for CameraX's DynamicRange under the renamed package; no registry serves CameraX.
package camera.dynamicrange

/** A dynamic range by its encoding and bit depth; HDR is the unspecified HDR encoding at 10 bits. */
data class DynamicRange(val encoding: Int, val bitDepth: Int) {
    companion object {
        val HDR = DynamicRange(2, 10)
    }
}

// Stand-in for CameraX's image-capture packets under the renamed package; no registry serves CameraX.
package packets

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import transform.Exif

open class Packet(
    private val data: Any,
    private val exif: Exif?,
    private val format: Int,
    private val size: Size,
    private val cropRect: Rect,
    private val rotationDegrees: Int,
    private val sensorToBufferTransform: Matrix,
    private val cameraCaptureResult: Any?
) {
    fun getData() = data
    fun getExif() = exif
    fun getFormat() = format
    fun getSize() = size
    fun getCropRect() = cropRect
    fun getRotationDegrees() = rotationDegrees
    fun getSensorToBufferTransform() = sensorToBufferTransform
    fun getCameraCaptureResult() = cameraCaptureResult
}

class ByteArrayPacket(
    bytes: ByteArray, exif: Exif?, format: Int, size: Size, cropRect: Rect,
    rotationDegrees: Int, sensorToBufferTransform: Matrix, cameraCaptureResult: Any?
) : Packet(bytes, exif, format, size, cropRect, rotationDegrees, sensorToBufferTransform, cameraCaptureResult)

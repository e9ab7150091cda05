// Stand-in for CameraX's Exif wrapper and transform utilities under the renamed package.
package transform

import android.graphics.RectF
import androidx.exifinterface.media.ExifInterface

class Exif(val exifInterface: ExifInterface)

object TransformUtils {
    @JvmField val NORMALIZED_RECT = RectF(-1f, -1f, 1f, 1f)
}

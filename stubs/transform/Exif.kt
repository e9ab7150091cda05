// Stand-in for CameraX's Exif wrapper under the renamed package.
package transform

import androidx.exifinterface.media.ExifInterface

class Exif(val exifInterface: ExifInterface)

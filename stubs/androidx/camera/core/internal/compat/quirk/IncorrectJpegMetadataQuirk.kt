// Stand-in for CameraX's quirk marker (androidx.camera.core.internal.compat.quirk), which no registry here serves.
package androidx.camera.core.internal.compat.quirk

class IncorrectJpegMetadataQuirk

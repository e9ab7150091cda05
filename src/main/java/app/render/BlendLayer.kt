package app.render

import android.graphics.Bitmap

/** A blend layer: its blend mode, opacity and bitmap. */
internal class BlendLayer(
    val blend: String,
    val opacity: Float,
    val patchBitmap: Bitmap?,
)

package app.render

import android.graphics.Bitmap
import app.effects.EffectFactory

internal class DetectorCallbacks(
    val id: String?,
    val lutName: String,
    val shaderSettings: ToneParams?,
    val colorGrade: ReshapeParams?,
    val blendParams: RegionParams?,
    val displayName: String,
    val lutSource: String,
    val preview: Bitmap?,
    val thumbnails: ArrayList<Bitmap?>?,
    val layers: List<*>,
    val stickers: List<StickerSpec>,
    val lutData: ByteArray?,
    val models3d: List<*>,
    val enabled: Boolean,
    val visible: Boolean,
    val intensity: Float,
    val droppedModels: List<ModelSpec?>,
) {
    /**
     * Shared by every instance. cachedInstance is volatile, so a write is seen by other threads
     * without taking a lock.
     */
    companion object {
        val lock = EffectFactory(2)

        @Volatile
        var cachedInstance: ParamSpecs? = null
    }
}

package app.render

import android.graphics.Bitmap
import app.effects.EffectFactory

class Look(
    val name: String?,
    val lutName: String,
    val tone: ToneParams,
    val reshape: ReshapeParams,
    val region: RegionParams,
    val cacheKey: String,
    val lutKind: String,
    val lutBitmap: Bitmap?,
    val warnings: List<String>,
    val primaryLayers: List<*>,
    val secondaryLayers: List<StickerSpec>,
    val lutBytes: ByteArray?,
    val extras: List<*>,
    val hasExtras: Boolean,
    val extrasEnabled: Boolean,
    val extrasWeight: Float,
    val extrasTargets: List<ModelSpec?>,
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

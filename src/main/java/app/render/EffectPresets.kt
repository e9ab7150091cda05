/*
 * Turns parameter specs and a Look into nested maps keyed by group name. buildPresets reads the
 * schema from the Context and maps each tone, region and reshape parameter name to a [min, max]
 * float pair. buildPresetMap copies the current values from a Look into tone, region, reshape and
 * lut groups. Both results come from mapOf, so iteration follows insertion order.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap

/** 效果参数映射工具：把参数规格和 FaceModel 展开成按分组（tone/region/reshape/lut）的映射。 */
object EffectPresets {
    var primaryCache: List<Any?> = emptyList()
    var primaryKey: Pair<Any?, Any?>? = null
    /**
     * Allocated once, on first access to the object, as a single ARGB_8888 pixel of four bytes.
     */
    val noLutBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    var secondaryKey: Pair<Any?, Any?>? = null
    var secondaryCache: List<StickerSpec> = emptyList()

    /** 按名字查找参数规格，找不到返回 null。 */
    fun findParam(name: String, list: ArrayList<ParamRange>): ParamRange? =
        list.firstOrNull { it.name == name }

    fun buildPresets(context: Context): Map<String, Map<String, FloatArray>> {
        // The schema is fetched on every call, and nothing here caches the built map.
        val specs = Look.schema(context)
        // The result has no lut group, unlike buildPresetMap.
        return mapOf(
            Pair("tone", toFloatMap(specs.toneParams)),
            Pair("region", toFloatMap(specs.regionParams)),
            Pair("reshape", toFloatMap(specs.reshapeParams)),
        )
    }

    /**
     * associate keeps the last entry for a repeated name, the opposite of findParam. For example,
     * min 0 and max 100 become [0.0f, 100.0f].
     */
    private fun toFloatMap(list: ArrayList<ParamRange>): Map<String, FloatArray> = list.associate {
        it.name to floatArrayOf(it.min.toFloat(), it.max.toFloat())
    }

    /** 把 FaceModel 的各组参数展开为 tone/region/reshape 映射，并附带 lut={source,name}。 */
    fun buildPresetMap(model: Look): Map<String, Any?> {
        val tone = model.tone
        val region = model.region
        val reshape = model.reshape
        // Values are stored exactly as the Look fields hold them, with no range clamping. Colour
        // channels are grouped into three-element lists in red, green, blue order.
        return mapOf(
            Pair("tone", mapOf(
                Pair("smoothness", tone.smoothness), Pair("brightness", tone.brightness),
                Pair("redness", tone.redness), Pair("whiten", tone.whiten),
                Pair("vibrance", tone.vibrance), Pair("temp", tone.temp),
                Pair("tint", tone.tint), Pair("sharpen", tone.sharpen),
                Pair("temporal", tone.temporal), Pair("lutIntensity", tone.lutIntensity),
                Pair("globalTone", tone.globalTone),
                Pair("blemish", tone.blemish), Pair("meshMask", tone.meshMask),
                Pair("wrinkle", tone.wrinkle),
                Pair("eyeBag", tone.eyeBag), Pair("browContrast", tone.browContrast),
                Pair("clarity", tone.clarity), Pair("foundation", tone.foundation),
                Pair("catchLight", tone.catchLight), Pair("eyeColor", tone.eyeColor),
                Pair("bgDenoise", tone.bgDenoise), Pair("spotRemove", tone.spotRemove),
                Pair("detailSmooth", tone.detailSmooth),
            )),
            Pair("region", mapOf(
                Pair("teeth", region.teeth),
                Pair("lipTint", region.lipTint),
                Pair("blush", region.blush),
                Pair("underEye", region.underEye),
                Pair("eyeBright", region.eyeBright),
                Pair("lipTintColor", listOf(region.lipTintRed, region.lipTintGreen, region.lipTintBlue)),
                Pair("blushColor", listOf(region.blushRed, region.blushGreen, region.blushBlue)),
            )),
            Pair("reshape", mapOf(
                Pair("faceSlim", reshape.faceSlim), Pair("bigEyes", reshape.bigEyes),
                Pair("chin", reshape.chin), Pair("jawV", reshape.jawV),
                Pair("forehead", reshape.forehead), Pair("nose", reshape.nose),
                Pair("eyeDistance", reshape.eyeDistance), Pair("eyeTilt", reshape.eyeTilt),
                Pair("eyeHeight", reshape.eyeHeight), Pair("eyePosition", reshape.eyePosition),
                Pair("browHeight", reshape.browHeight), Pair("browTilt", reshape.browTilt),
                Pair("noseLength", reshape.noseLength), Pair("noseTip", reshape.noseTip),
                Pair("noseBridge", reshape.noseBridge), Pair("mouthWidth", reshape.mouthWidth),
                Pair("lipFullness", reshape.lipFullness), Pair("smileLift", reshape.smileLift),
                Pair("mouthPosition", reshape.mouthPosition), Pair("cheekbones", reshape.cheekbones),
                Pair("jawWidth", reshape.jawWidth), Pair("chinWidth", reshape.chinWidth),
            )),
            Pair("lut", mapOf(
                Pair("source", model.lutKind),
                Pair("name", model.lutName),
            )),
        )
    }
}

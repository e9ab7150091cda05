/*
 * Immutable bundle of a look's settings, with a companion that loads the parameter schema from the
 * look_schema.json asset. schema() caches the parsed ParamSpecs process-wide under double-checked
 * locking, while SizeCapLoader reads maxLookBytes from the same asset on its own.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import app.effects.EffectFactory
import org.json.JSONObject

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
    companion object {
        /**
         * Serves only as the monitor for schema's synchronized block.
         */
        val lock = EffectFactory(2)

        @Volatile
        var cachedInstance: ParamSpecs? = null

        /** The look size cap in bytes (DownloadCache's size cap). */
        val loader = SizeCapLoader()

        /** The look schema, read once from assets/look_schema.json: each group's names with their [min, max]. */
        fun schema(context: Context): ParamSpecs = cachedInstance ?: synchronized(lock) {
            // Second check under the lock, so concurrent first callers parse the asset only once.
            cachedInstance ?: readSchema(context).let { json ->
                ParamSpecs(ranges(json, "tone"), ranges(json, "region"), ranges(json, "reshape"), ranges(json, "face"))
            }.also { cachedInstance = it }
        }

        internal fun readSchema(context: Context): JSONObject =
            JSONObject(context.assets.open("look_schema.json").use { String(it.readBytes(), Charsets.UTF_8) })

        /**
         * Each key maps to a two-element array; {"a": [0, 1]} gives ParamRange("a", 0f, 1f). A
         * missing group or a shorter array throws JSONException.
         */
        private fun ranges(json: JSONObject, group: String): ArrayList<ParamRange> {
            val entries = json.getJSONObject(group)
            return entries.keys().asSequence().mapTo(ArrayList()) { name ->
                val range = entries.getJSONArray(name)
                ParamRange(name, range.getDouble(0).toFloat(), range.getDouble(1).toFloat())
            }
        }
    }

    /** Reads the look size cap, "maxLookBytes" of the schema asset, once. */
    class SizeCapLoader {
        @Volatile private var cap = -1L

        /**
         * No lock is taken, so racing first calls may each read the asset; a negative stored value
         * counts as unloaded and is read again on every call.
         */
        fun load(context: Context): Long =
            cap.takeIf { it >= 0 } ?: readSchema(context).getLong("maxLookBytes").also { cap = it }
    }
}

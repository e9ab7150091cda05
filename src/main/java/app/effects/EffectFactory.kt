/*
 * Turns look archives into Look objects for the renderer and answers metadata queries about them.
 * fromStream, fromFile and fromBytes check the byte count against the cap from Look.loader, then
 * parse against Look.schema, and any GfxException becomes an ApplyError. parse unpacks every ZIP
 * entry into memory and validates the manifest. It then reads the tone, region and reshape
 * sections through clamping lookups and checks that each named LUT, layer, sticker and model entry
 * exists before it builds the Look with the warnings it collected. lookInfo uses the same archive
 * and manifest readers but reads only the header fields and the thumbnail.
 */
package app.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.render.ApplyError
import app.render.ApplyResult
import app.render.ApplySuccess
import app.render.LayerSpec
import app.render.Look
import app.render.LookRepository
import app.render.ModelSpec
import app.render.ParamRange
import app.render.ParamSpecs
import app.render.PngDecoder
import app.render.RegionParams
import app.render.ReshapeParams
import app.render.StickerSpec
import app.render.ToneParams
import app.render.sha256Hex
import com.zalrelin.effects.GfxException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Look loading; an instance of [kind] 2 is the lock of the look schema (Look.lock).
 *
 * A look file (.gfx) is a ZIP archive: a "look.json" manifest and the PNG (and model) entries it
 * names. README "Look files" describes the manifest.
 */
class EffectFactory(val kind: Int) {
    companion object {
        private const val MANIFEST = "look.json"
        /**
         * The one formatVersion that readManifest accepts; any other value fails with E_FORMAT.
         */
        private const val FORMAT_VERSION = 1
        /**
         * The longest image side passed to PngDecoder for every layer and sticker PNG.
         */
        private const val MAX_IMAGE_SIDE = 2048
        /**
         * The top-level manifest keys that parse accepts silently; any other key only adds an
         * "unknown key" warning and never fails the load.
         */
        private val manifestKeys = setOf(
            "id", "name", "formatVersion", "thumbnail", "tone", "region", "reshape", "lut",
            "layers", "stickers", "models", "modelsEnabled", "modelsWeight",
        )

        /**
         * The whole stream is read into memory before fromBytes applies the size cap.
         */
        fun fromStream(context: Context, stream: InputStream): ApplyResult =
            fromBytes(context, stream.readBytes())

        fun fromFile(context: Context, file: File): ApplyResult {
            // A missing path and a directory both give E_NOT_FOUND.
            if (!file.isFile) return ApplyError("E_NOT_FOUND", "no such look: ${file.path}")
            // The size is checked before reading, so a file over the cap is never loaded.
            val cap = Look.loader.load(context)
            if (file.length() > cap) return ApplyError("E_TOO_LARGE", "file is ${file.length()} bytes, cap $cap")
            // fromBytes loads the cap again and repeats the same check on the bytes that were
            // read.
            return fromBytes(context, file.readBytes())
        }

        fun fromBytes(context: Context, bytes: ByteArray): ApplyResult {
            val cap = Look.loader.load(context)
            if (bytes.size > cap) return ApplyError("E_TOO_LARGE", "look is ${bytes.size} bytes, cap $cap")
            return try {
                // Only a GfxException becomes an ApplyError, with the code used as the message
                // when it has none; any other exception leaves this method.
                ApplySuccess(parse(bytes, Look.schema(context)))
            } catch (e: GfxException) {
                ApplyError(e.code, e.message ?: e.code)
            }
        }

        /**
         * The look of [source] (a look source of FaceEffectsPlugin.parseSource), loaded through
         * LookRepository.resolveLook; a failure throws CallException with its code.
         */
        @Throws(CallException::class)
        fun resolve(context: Context, source: ApplyResult): Look =
            when (val loaded = LookRepository.resolveLook(context, source)) {
                is ApplySuccess -> loaded.look
                is ApplyError -> throw CallException(loaded.code, loaded.message)
                else -> throw NoWhenBranchMatchedException()
            }

        /** id, name (the id when empty), formatVersion, fileSize and thumbnail (PNG bytes or null) of a look file. */
        @Throws(CallException::class)
        fun lookInfo(bytes: ByteArray): Map<String, Any?> = try {
            // readManifest has already checked id and formatVersion, so the reads below cannot
            // fail on those keys; a thumbnail that is named but not in the archive throws
            // E_NOT_FOUND.
            val entries = readEntries(bytes)
            val manifest = readManifest(entries)
            val id = manifest.getString("id")
            mapOf(
                "id" to id,
                "name" to manifest.optString("name").ifEmpty { id },
                "formatVersion" to manifest.getInt("formatVersion"),
                "fileSize" to bytes.size.toLong(),
                "thumbnail" to if (manifest.has("thumbnail")) entry(entries, manifest.getString("thumbnail")) else null,
            )
        } catch (e: GfxException) {
            throw CallException(e.code, e.message ?: e.code)
        }

        /**
         * Parses a look file against [schema]: unknown keys become warnings, values are clamped to
         * the schema's ranges (with a warning); a bad archive, manifest or image throws GfxException.
         */
        internal fun parse(bytes: ByteArray, schema: ParamSpecs): Look {
            // The archive and manifest readers run outside the try, so their GfxExceptions pass
            // through unchanged; inside it only JSONException is remapped, and the E_LUT and
            // E_NOT_FOUND errors thrown below also pass through.
            val entries = readEntries(bytes)
            val manifest = readManifest(entries)
            try {
                val warnings = ArrayList<String>()
                // Only top-level keys are checked against manifestKeys; unknown keys inside a
                // section are reported by values.
                for (key in manifest.keys()) if (key !in manifestKeys) warnings.add("unknown key '$key'")
                val t = values(manifest, "tone", schema.toneParams, warnings)
                val r = values(manifest, "region", schema.regionParams, warnings)
                // Reshape accepts names from both reshapeParams and faceParams, because the two
                // range lists are joined.
                val d = values(manifest, "reshape", schema.reshapeParams + schema.faceParams, warnings)
                // The arguments are positional, so this order alone decides which value lands in
                // which field; a name missing from the section reads 0.
                val tone = ToneParams(
                    t("smoothness"), t("brightness"), t("redness"), t("whiten"), t("vibrance"), t("temp"),
                    t("tint"), t("sharpen"), t("temporal"), t("lutIntensity"), t("globalTone"), t("blemish"),
                    t("meshMask"), t("wrinkle"), t("eyeBag"), t("browContrast"), t("clarity"), t("foundation"),
                    t("catchLight"), t("eyeColor"), t("bgDenoise"), t("spotRemove"), t("detailSmooth"),
                )
                // lipTintRed through blushBlue are filled when values splits the lipTintColor and
                // blushColor arrays.
                val region = RegionParams(
                    r("teeth"), r("lipTint"), r("blush"), r("underEye"), r("eyeBright"),
                    r("lipTintRed"), r("lipTintGreen"), r("lipTintBlue"), r("blushRed"), r("blushGreen"), r("blushBlue"),
                )
                val reshape = ReshapeParams(
                    d("faceSlim"), d("bigEyes"), d("chin"), d("jawV"), d("forehead"), d("nose"),
                    d("eyeDistance"), d("eyeTilt"), d("eyeHeight"), d("eyePosition"), d("browHeight"),
                    d("browTilt"), d("noseLength"), d("noseTip"), d("noseBridge"), d("mouthWidth"),
                    d("lipFullness"), d("smileLift"), d("mouthPosition"), d("cheekbones"), d("jawWidth"),
                    d("chinWidth"),
                )

                // The lut section is optional, but once it is present its file is required; a
                // missing file key is a JSONException and so becomes E_FORMAT.
                val lut = manifest.optJSONObject("lut")
                val lutFile = lut?.getString("file")
                val lutBytes = lutFile?.let { entry(entries, it) }
                val lutBitmap = lutBytes?.let {
                    // Bytes that do not decode, or that decode to any size but 512x512, fail with
                    // E_LUT.
                    decodeHald(it) ?: throw GfxException("E_LUT", "$lutFile is not a 512x512 HALD PNG")
                }

                // A named file missing from the archive throws E_NOT_FOUND. The decoded image is
                // dropped and only the entry name goes into the spec; blend defaults to "normal"
                // and opacity to 1.0.
                val layers = objects(manifest, "layers").map {
                    val file = it.getString("file")
                    PngDecoder.decode(entry(entries, file), MAX_IMAGE_SIDE)
                    LayerSpec(it.optString("name"), file, it.optString("blend", "normal"), it.optDouble("opacity", 1.0))
                }
                val stickers = objects(manifest, "stickers").map {
                    val file = it.getString("file")
                    PngDecoder.decode(entry(entries, file), MAX_IMAGE_SIDE)
                    // isNull is true for an absent key as well as for a JSON null, so a missing
                    // label reads null; missing indices or weights also stay null, and scale
                    // defaults to 1 with zero offsets.
                    StickerSpec(
                        file, if (it.isNull("label")) null else it.getString("label"),
                        it.optJSONArray("indices")?.let { a -> IntArray(a.length()) { i -> a.getInt(i) } },
                        doubles(it.optJSONArray("weights")),
                        it.optDouble("scale", 1.0), it.optDouble("offsetX", 0.0), it.optDouble("offsetY", 0.0),
                    )
                }
                // Model defaults are anchor "head", duration 0 and loop true; target is null when
                // absent or null.
                val models = objects(manifest, "models").map {
                    ModelSpec(
                        it.getString("file"), it.optString("anchor", "head"),
                        doubles(it.optJSONArray("position")), doubles(it.optJSONArray("offset")),
                        it.optDouble("duration", 0.0), it.optString("event"), it.optString("action"),
                        if (it.isNull("target")) null else it.getString("target"), it.optBoolean("loop", true),
                    )
                }
                // The model files' bytes, in the order of their specs.
                val modelFiles = models.map { entry(entries, it.file) }

                // The Look's name falls back to the id when name is missing or empty, as in
                // lookInfo.
                val id = manifest.getString("id")
                // The LUT name is empty when there is no lut section, the hash covers the whole
                // archive, and the flag after the model files is true when at least one model spec
                // is listed.
                return Look(
                    manifest.optString("name").ifEmpty { id },
                    lut?.optString("name") ?: "",
                    tone,
                    reshape,
                    region,
                    bytes.sha256Hex(),
                    if (lutBitmap != null) "embedded" else "none",
                    lutBitmap,
                    warnings,
                    layers,
                    stickers,
                    lutBytes,
                    modelFiles,
                    models.isNotEmpty(),
                    manifest.optBoolean("modelsEnabled", true),
                    manifest.optDouble("modelsWeight", 1.0).toFloat(),
                    models,
                )
            } catch (e: JSONException) {
                // Any JSON type or key error in the sections ends here as E_FORMAT, including a
                // colour array shorter than three.
                throw GfxException("E_FORMAT", "$MANIFEST: ${e.message}")
            }
        }

        /**
         * Every non-directory entry is held in memory under its full name; when two entries share
         * a name, the later one replaces the earlier.
         */
        private fun readEntries(bytes: ByteArray): Map<String, ByteArray> {
            val entries = HashMap<String, ByteArray>()
            try {
                ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                    while (true) {
                        val next = zip.nextEntry ?: break
                        if (!next.isDirectory) entries[next.name] = zip.readBytes()
                    }
                }
            } catch (e: IOException) {
                // A corrupt ZIP stream surfaces here as E_FORMAT.
                throw GfxException("E_FORMAT", "not a look archive: ${e.message}")
            }
            return entries
        }

        /** The manifest, with its id and a supported formatVersion; bytes that are no ZIP have no manifest. */
        private fun readManifest(entries: Map<String, ByteArray>): JSONObject {
            val raw = entries[MANIFEST] ?: throw GfxException("E_FORMAT", "no $MANIFEST in the archive")
            try {
                val manifest = JSONObject(String(raw, Charsets.UTF_8))
                // This read exists only so that a missing id throws and is reported as E_FORMAT.
                manifest.getString("id")
                val version = manifest.getInt("formatVersion")
                // This GfxException is not a JSONException, so it leaves the method as thrown.
                if (version != FORMAT_VERSION) throw GfxException("E_FORMAT", "unsupported formatVersion $version")
                return manifest
            } catch (e: JSONException) {
                throw GfxException("E_FORMAT", "$MANIFEST: ${e.message}")
            }
        }

        /**
         * The name must match the entry's full path inside the archive exactly, e.g. "img/a.png".
         */
        private fun entry(entries: Map<String, ByteArray>, name: String): ByteArray =
            entries[name] ?: throw GfxException("E_NOT_FOUND", "no entry '$name' in the archive")

        /**
         * The [group] section's values, clamped to [ranges]; a missing value reads 0. The region's
         * lipTintColor / blushColor lists give its Red, Green and Blue values, clamped to 0..1.
         */
        private fun values(
            manifest: JSONObject, group: String, ranges: List<ParamRange>, warnings: ArrayList<String>,
        ): (String) -> Float {
            // Colour example: lipTintColor [1.2, 0.5, -0.1] gives lipTintRed 1.0, lipTintGreen 0.5
            // and lipTintBlue 0.0, with no warning. Range example: a tone value of 1.5 against a
            // max of 1.0 stores 1.0 and adds the warning "tone parameter 'x' clamped to 1.0".
            val values = HashMap<String, Float>()
            // A missing or non-object section counts as empty, so every value of that group reads
            // 0.
            val section = manifest.optJSONObject(group) ?: JSONObject()
            for (key in section.keys()) {
                // The colour keys are special only in region; in any other group they need a range
                // like any other key.
                if (group == "region" && (key == "lipTintColor" || key == "blushColor")) {
                    val colour = section.getJSONArray(key)
                    val prefix = key.removeSuffix("Color")
                    listOf("Red", "Green", "Blue").forEachIndexed { i, channel ->
                        values[prefix + channel] = colour.getDouble(i).toFloat().coerceIn(0.0f, 1.0f)
                    }
                    continue
                }
                // When several ranges share a name, the first one wins.
                val range = ranges.firstOrNull { it.name == key }
                if (range == null) {
                    warnings.add("unknown $group parameter '$key'")
                    continue
                }
                val raw = section.getDouble(key).toFloat()
                val value = raw.coerceIn(range.min, range.max)
                if (value != raw) warnings.add("$group parameter '$key' clamped to $value")
                values[key] = value
            }
            // An absent name returns 0, even when 0 lies outside its range.
            return { name -> values[name] ?: 0.0f }
        }

        private fun objects(manifest: JSONObject, key: String): List<JSONObject> {
            val array = manifest.optJSONArray(key) ?: JSONArray()
            // A missing array gives an empty list; an element that is not an object throws
            // JSONException.
            return List(array.length()) { array.getJSONObject(it) }
        }

        /**
         * Returns null when the key is absent, so that case stays distinct from an empty array.
         */
        private fun doubles(array: JSONArray?): DoubleArray? =
            array?.let { DoubleArray(it.length()) { i -> it.getDouble(i) } }

        /** An ARGB_8888 bitmap of the LUT, or null unless it decodes to exactly 512x512. */
        private fun decodeHald(bytes: ByteArray): Bitmap? {
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            // With inScaled off, the LUT keeps its stored pixel size, so the 512x512 check sees
            // its real dimensions.
            options.inScaled = false
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
            if (bitmap.width == 512 && bitmap.height == 512) return bitmap
            bitmap.recycle()
            return null
        }
    }
}

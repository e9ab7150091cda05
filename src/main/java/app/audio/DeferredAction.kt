/*
 * Packs a postponed call into an object: `kind` picks a branch, and `invoke` casts the stored
 * `target` and `argument` to the types that branch expects, runs it and returns its value, or
 * `Unit` where the branch yields nothing. Kinds 0 to 10 each have their own branch, and any other
 * value takes the last one. A wrong object for the chosen kind makes the cast throw. The branches
 * share no state beyond the two stored objects. They range from channel replies and callback
 * removal to look loading, encoder matching, muxer track setup and camera capability checks.
 */
package app.audio

import B.w1_2
import D5.AssetLook
import D5.ByteArrayLook
import D5.BytesLookResult
import D5.CodedException
import D5.CodedFailure
import D5.EffectItem
import D5.FaceModel
import D5.FileLook
import D5.GfxPresetHelpers
import D5.LookDefinition
import D5.LookRepository
import D5.PresetLook
import D5.RemoteLook
import D5.ShaderSlot
import E.A_2
import F.E_2
import F.Y_2
import F.Z_2
import F.d0_2
import F5.CameraSession
import F5.FaceEffectsPlugin
import F5.FaceExposureController
import F5.FrameOutput
import F5.PluginException
import G5.VideoFrameOutput
import R.h1_2
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.media3.muxer.MuxerException
import com.google.common.base.Preconditions
import com.zalrelin.effects.GfxException
import p0.C_2
import w.Q_2
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Collections

// Deferred action selected by [kind]; each branch runs one action on [target] with [argument].
class DeferredAction(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(): Any? {
        return when (kind) {
            // `getMediaInfo` answers through the given channel result itself, so `invoke` only
            // returns `Unit` here.
            0 -> (target as MediaPlugin).getMediaInfo(argument as MethodChannel.Result)
            1 -> {
                (target as w1_2).invoke(argument as F.c_2)
                Unit
            }
            // Kinds 2, 3 and 4 each detach an availability callback; kind 3 calls it on the
            // holder's `c` field rather than on a manager passed in directly.
            2 -> (target as CameraManager).unregisterAvailabilityCallback(argument as E_2)
            3 -> {
                val devices = target as d0_2
                val callback = argument as Z_2
                devices.c.unregisterAvailabilityCallback(callback)
            }

            4 -> (target as CameraManager).unregisterAvailabilityCallback(argument as Z_2)

            5 -> {
                val controller = target as FaceExposureController
                val size = argument as Size
                val renderer = controller.renderer
                val width = size.width
                val height = size.height
                // The new size is written back only when it differs, so `dirty` is raised just on
                // a real change and resending the same size leaves the renderer untouched.
                if (width != renderer.srcWidth || height != renderer.srcHeight) {
                    renderer.srcWidth = width
                    renderer.srcHeight = height
                    renderer.dirty = true
                }
                Unit
            }

            6 -> {
                val session = target as CameraSession
                val output = argument as FrameOutput?

                session.pipeline.setOutputSurface(null, 0, 0)
                if (output != null) {
                    (output as VideoFrameOutput).stop()
                    Unit
                } else {
                    null
                }
            }

            7 -> {
                val plugin = target as FaceEffectsPlugin
                val call = argument as MethodCall
                val context = plugin.appContext
                val source = FaceEffectsPlugin.parseSource(call)
                val limits = FaceModel.limits
                // The `run` block yields either a `ShaderSlot` on success or a `CodedException`;
                // each `return@run` leaves early with that exception as a value instead of
                // throwing it, and the throw happens once at the end.
                val outcome = run {
                    val bytes: ByteArray = when (source) {
                        is ByteArrayLook -> source.bytes

                        is FileLook -> {
                            val file = source.file
                            if (!file.isFile) {
                                return@run CodedException("E_NOT_FOUND", "no file ${file.path}")
                            }
                            // A file is rejected by its reported length before any byte is read,
                            // so an oversized file costs no I/O.
                            val cap = limits.maxLookBytes(context)
                            if (file.length() > cap) {
                                return@run CodedException("E_TOO_LARGE", "file is ${file.length()} bytes, cap $cap")
                            }
                            try {
                                source.file.readBytes()
                            } catch (e: IOException) {
                                return@run CodedException("E_NOT_FOUND", e.message.toString())
                            }
                        }

                        is AssetLook -> {
                            val path = source.path
                            val stream = try {
                                context.assets.open(path)
                            } catch (e: IOException) {
                                null
                            }
                            if (stream == null) {
                                return@run CodedException("E_NOT_FOUND", "no such look: $path")
                            }
                            val cap = limits.maxLookBytes(context)
                            val out = ByteArrayOutputStream()
                            // Reads in 16384-byte chunks and checks the cap after every write, so
                            // an oversized asset is dropped early: with a 100000-byte cap the
                            // seventh chunk brings the total to 114688 and ends the read. A total
                            // exactly equal to the cap is accepted.
                            stream.use { input ->
                                val buffer = ByteArray(16384)
                                while (true) {
                                    val read = try {
                                        input.read(buffer)
                                    } catch (e: IOException) {
                                        return@run CodedException("E_NOT_FOUND", e.message.toString())
                                    }
                                    if (read < 0) break
                                    out.write(buffer, 0, read)
                                    if (out.size() > cap) {
                                        return@run CodedException(
                                            "E_TOO_LARGE",
                                            "$path is larger than the $cap-byte cap"
                                        )
                                    }
                                }
                            }
                            out.toByteArray()
                        }

                        is PresetLook -> {
                            val name = source.name
                            val stream = try {
                                // Presets are looked up by name among the app assets under
                                // `presets/` with a `.gfx` suffix, so the name `warm` opens
                                // `presets/warm.gfx`.
                                context.assets.open("presets/$name.gfx")
                            } catch (e: IOException) {
                                null
                            }
                            // Every failure to read a preset is reported as an unknown preset.
                            if (stream == null) {
                                return@run CodedException(
                                    "E_UNKNOWN_PRESET",
                                    "no built-in preset named \"$name\""
                                )
                            }
                            val cap = limits.maxLookBytes(context)
                            val out = ByteArrayOutputStream()
                            stream.use { input ->
                                val buffer = ByteArray(16384)
                                while (true) {
                                    val read = try {
                                        input.read(buffer)
                                    } catch (e: IOException) {
                                        return@run CodedException(
                                            "E_UNKNOWN_PRESET",
                                            "no built-in preset named \"${source.name}\""
                                        )
                                    }
                                    if (read < 0) break
                                    out.write(buffer, 0, read)
                                    if (out.size() > cap) {
                                        return@run CodedException(
                                            "E_UNKNOWN_PRESET",
                                            "no built-in preset named \"${source.name}\""
                                        )
                                    }
                                }
                            }
                            out.toByteArray()
                        }

                        is RemoteLook -> {
                            // Remote looks are refused on the main thread, because the cache fetch
                            // below may do network I/O; the message steers callers to the callback
                            // overload.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                return@run CodedException(
                                    "E_MAIN_THREAD",
                                    "network I/O is not allowed on the main thread; use the callback overload"
                                )
                            }
                            // Bytes from the cache go on to parsing, while a failure keeps the
                            // code and message it came with.
                            when (val fetched = LookRepository.getCache(context).fetch(source.url, source.key)) {
                                is BytesLookResult -> fetched.bytes
                                is CodedFailure -> return@run CodedException(fetched.code, fetched.message)
                            }
                        }
                    }

                    try {
                        val parsed = GfxPresetHelpers.parse(bytes, limits.parseOptions(context))
                        val definition = parsed.definition as LookDefinition
                        val name = definition.name
                        // The display name falls back to the id when the definition's name is
                        // empty, and `fileSize` is the length of the raw bytes that were parsed.
                        ShaderSlot(
                            EffectItem(
                                definition.id,
                                parsed.thumbnail as ByteArray?,
                                bytes.size.toLong(),
                                if (name.isEmpty()) definition.id else name,
                                definition.formatVersion,
                            )
                        )
                    } catch (e: GfxException) {
                        // Parser errors keep their own code and use it as the message when there
                        // is none; any other exception becomes `E_INTERNAL`, with the exception's
                        // simple class name before its message.
                        val code = e.code
                        CodedException(code, e.message ?: code)
                    } catch (e: Exception) {
                        CodedException(
                            "E_INTERNAL",
                            e.javaClass.simpleName + ": " + e.message
                        )
                    }
                }

                // A success goes back as a map keyed `id`, `name`, `formatVersion`, `fileSize` and
                // `thumbnail`; a failure is thrown as `PluginException` with the same code and
                // message.
                when (outcome) {
                    is ShaderSlot -> {
                        val item = outcome.item
                        mapOf(
                            Pair("id", item.id), Pair("name", item.name),
                            Pair("formatVersion", item.formatVersion), Pair("fileSize", item.fileSize),
                            Pair("thumbnail", item.thumbnail),
                        )
                    }

                    is CodedException -> throw PluginException(outcome.code, outcome.message)
                }
            }

            // Every early exit returns `i0.q_2(0)`. The two-argument form is built only when
            // `C_2.a` gives a value for the mime type, the camera lists dynamic ranges, some of
            // them are encodable and at least one quality finds a size.
            8 -> {
                val request = argument as i0.r_2
                val mime = request.b
                val cameraInfo = request.c

                val encoderInfo = C_2.a(mime)
                    ?: return i0.q_2(0)
                val supportedRanges = cameraInfo.a()
                if (supportedRanges.isEmpty()) return i0.q_2(0)

                // Dynamic ranges that have at least one encoder profile for this mime type.
                val encodableRanges = LinkedHashSet<L.G_2>()
                // `LinkedHashSet` keeps the map's iteration order and drops repeats, and a range
                // is added only if some group under it holds a non-empty set for this mime type.
                for (entry in (o0.d_2.g.value as Map<*, *>).entries) {
                    val range = entry.key as L.G_2
                    val profiles = entry.value as o0.h_2
                    val matches = ArrayList<Any?>()
                    for (byMime in profiles.a.values) {
                        val set = (byMime as Map<*, *>)[mime] as Set<*>?
                        if (set != null) matches.addAll(set)
                    }
                    if (matches.isNotEmpty()) encodableRanges.add(range)
                }

                // `intersect` keeps the order of `supportedRanges`, so matched ranges follow the
                // camera's listing.
                val matchedRanges = supportedRanges.intersect(encodableRanges)
                if (matchedRanges.isEmpty()) return i0.q_2(0)

                // Sizes from `t(34)` go into a hash set so each candidate size is looked up in
                // constant time.
                val resolutions = cameraInfo.t(34).toHashSet()

                // Each quality maps to its first typical size that the camera and the encoder both support.
                val qualitySizes = ArrayList(i0.u_2.i).filterIsInstance<i0.u_2>().mapNotNull { quality ->
                    quality.d().firstOrNull { size ->
                        resolutions.contains(size) && encoderInfo.d(size.width, size.height)
                    }?.let { size -> Pair(quality, size) }
                }.toMap()

                // `mapNotNull` drops qualities with no fitting size, so an empty map here means no
                // quality fits at all.
                if (qualitySizes.isEmpty()) i0.q_2(0)
                else i0.q_2(matchedRanges, qualitySizes)
            }

            // Adds a track for the given format and returns its id. `checkState` throws
            // `IllegalStateException` when `muxer.c` is already true, before anything is written.
            9 -> {
                val holder = target as q0.c_2
                val format = argument as MediaFormat

                val muxer = holder.a!!
                val writer = muxer.b

                Preconditions.checkState(!muxer.c)

                try {
                    // The result is compared against the same `-3.4028235E38f`, negative
                    // `Float.MAX_VALUE`, that is passed as the third argument, so the metadata
                    // entry is written only when the returned value differs from it.
                    val captureRate = v1.b_2.j(format, "capture-rate", -3.4028235E38f)
                    if (captureRate != -3.4028235E38f) {
                        // The float's IEEE 754 bits are packed high byte first: 30.0f has bits
                        // `0x41F00000` and becomes the bytes `0x41`, `0xF0`, `0x00`, `0x00`.
                        val floatToIntBits = java.lang.Float.floatToIntBits(captureRate)
                        val arrayOfByte =
                            byteArrayOf(
                                (floatToIntBits shr 24).toByte(),
                                (floatToIntBits shr 16).toByte(),
                                (floatToIntBits shr 8).toByte(),
                                floatToIntBits.toByte(),
                            )
                        writer.b(w1.a_2("com.android.capture.fps", arrayOfByte, 0, 23))
                    }

                    val trackFormat = v1.b_2.d(format)
                    val tracks = writer.c
                    // Ids come from `writer.f`, which is read and then incremented, so each call
                    // hands out the next integer.
                    val trackId = writer.f
                    writer.f = trackId + 1

                    val track = J2.i_2(trackId, trackFormat, tracks.c)
                    val sortedTracks = tracks.d
                    // The new track joins `tracks.d`, which is then re-sorted with `E1.a_2(7)`,
                    // and is also appended to `writer.d` in insertion order.
                    sortedTracks.add(track)

                    Collections.sort(sortedTracks, E1.a_2(7))
                    writer.d.add(track)
                    trackId
                } catch (e: MuxerException) {
                    // `MuxerException` is rethrown wrapped in `RuntimeException`, so callers of
                    // `invoke` see an unchecked exception.
                    throw RuntimeException(e)
                }
            }

            10 -> {
                val adapter = target as Q_2
                val configs = argument as List<*>
                val metadata = adapter.a
                // Stream use cases are read only on API 33 or higher; below that, or when the
                // camera lists none, the result is false.
                if (Build.VERSION.SDK_INT >= 33) {
                    val key = CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES
                    val useCases = (metadata as Y_2).c(key) as LongArray?
                    if (useCases != null && useCases.isNotEmpty()) {
                        val hashSet = HashSet<Long>()
                        for (useCase in useCases) hashSet.add(useCase)
                        // This `return` leaves `invoke` as soon as one config's use case is
                        // missing, so the result is true only when every config matches, which
                        // includes an empty config list.
                        for (config in configs) {
                            if (!hashSet.contains((config as h1_2).c.a)) return false
                        }
                        return true
                    }
                }
                false
            }

            else -> {
                // Picks the frame-rate range whose upper bound is 30 and whose lower bound is
                // lowest, or null when no range tops out at 30.
                val metadata = target as A_2
                val key = CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
                val ranges = (metadata as Y_2).c(key) as Array<Range<Int>>?
                var best: Range<Int>? = null
                if (ranges != null && ranges.isNotEmpty()) {
                    for (range in ranges) {
                        var upper = range.upper
                        var lower = range.lower
                        // Bounds of 1000 or more are taken as milli-fps.
                        if (range.upper >= 1000) upper = range.upper / 1000
                        if (range.lower >= 1000) lower = range.lower / 1000

                        // For example, raw `[15000, 30000]` becomes `[15, 30]`; given `[30, 30]`
                        // and then `[15000, 30000]`, the second wins because 15 < 30, and the
                        // strict comparison makes ties keep the range seen first.
                        val corrected = Range(lower, upper)
                        val correctedUpper = corrected.upper
                        if (correctedUpper != null && correctedUpper == 30 &&
                            (best == null || corrected.lower < best.lower)
                        ) {
                            best = corrected
                        }
                    }
                }
                best
            }
        }
    }
}

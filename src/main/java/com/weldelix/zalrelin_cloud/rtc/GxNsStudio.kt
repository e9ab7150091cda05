package com.weldelix.zalrelin_cloud.rtc

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile
import kotlin.math.log10
import kotlin.math.pow

/** Studio Noise Suppression: dfn3 models run through the bundled ORT
 *  runtime. Two tiers load by model id: the bundled `std` tier and the
 *  side-loadable `ll` tier (`GxNsPack`, top priority when present). */
internal object GxNsStudio {
    private const val TAG = "ZalrelinNS"
    private const val META_STUDIO = "com.weldelix.zalrelin_ns.studio"
    private const val STD_LIB = "libgxns_dfn3_std.so"
    private const val BENCH_CLIP = "libgxns_dfn3_bench.so"
    private const val BENCH_REF_STD = "libgxns_dfn3_ref.so"

    const val RUNTIME = "ort-1.31.0"

    /** A model tier. sha256/bytes identify the exact shipped asset. */
    data class Model(val id: String, val file: String, val sha256: String,
                     val bytes: Long, val latency: Int)

    val STD = Model("std", "dfn3_std_int8.ort",
        "0e4c4f4fc2c5f564528419957267f017fb3d0fc8f1bc33765d06dca67230e14d", 2988880L, 1440)
    val LL = Model("ll", "dfn3_ll_int8.ort",
        "581535e7e600034b52f3621e873939e972f1851e9babec34e882a11f6f1e9348", 11099368L, 480)

    @Volatile var loadError: String? = null
        private set
    /**
     * Lazy, so the native pair is loaded at most once per process and a failed load stays failed.
     */
    private val loaded: Boolean by lazy { initialValue() }

    private fun apks(ctx: Context): List<String> {
        val ai = ctx.applicationInfo
        return listOf(ai.sourceDir) + (ai.splitSourceDirs?.toList() ?: emptyList())
    }

    private fun extracted(ctx: Context, name: String): File? =
        ctx.applicationInfo.nativeLibraryDir?.let { File(it, name) }?.takeIf { it.isFile }

    /** Entry bytes, whether or not the AAR payload was extracted. */
    private fun libBytes(ctx: Context, name: String): ByteArray {
        // Prefer the extracted copy in nativeLibraryDir, else read the entry from the base and
        // split APKs; a ZipFile open failure propagates here.
        extracted(ctx, name)?.let { return it.readBytes() }
        for (p in apks(ctx)) {
            ZipFile(p).use { z ->
                z.getEntry("lib/arm64-v8a/$name")?.let { e ->
                    return z.getInputStream(e).use { it.readBytes() }
                }
            }
        }
        throw java.io.FileNotFoundException(name)
    }

    private fun libFileSize(ctx: Context, name: String): Long {
        extracted(ctx, name)?.let { return it.length() }
        // Each APK is wrapped in runCatching, so an unreadable APK is skipped; -1 means not found,
        // which never equals a model size.
        for (p in apks(ctx)) runCatching {
            ZipFile(p).use { z ->
                z.getEntry("lib/arm64-v8a/$name")?.let { return it.size }
            }
        }
        return -1L
    }

    fun initialValue(): Boolean {
        // Only the primary ABI is checked, because the libraries are looked up solely under
        // lib/arm64-v8a.
        if (Build.SUPPORTED_ABIS.first() != "arm64-v8a") {
            loadError = "abi_${Build.SUPPORTED_ABIS.first()}"; return false
        }
        return runCatching {
            System.loadLibrary("gxort")
            System.loadLibrary("gxns_dfn")
        }
            .onFailure { loadError = "runtime_missing: ${it.javaClass.simpleName}" }
            .isSuccess
    }

    private fun manifestAllows(ctx: Context): Boolean = runCatching {
        val ai = ctx.packageManager.getApplicationInfo(ctx.packageName,
            PackageManager.GET_META_DATA)
        val v = ai.metaData?.get(META_STUDIO) ?: return true // absent ⇒ advertised
        // Present ⇒ boolean parse of its string form; anything other than
        // "true" disables Studio.
        v.toString().toBoolean()
    }.getOrDefault(true).also {
        if (!it) loadError = "studio_disabled_manifest"
    }

    /** Customer availability: native pair loaded, manifest declaration
     *  allows Studio, and the bundled std library has the expected size. */
    fun available(ctx: Context): Boolean =
        loaded && manifestAllows(ctx) &&
            libFileSize(ctx, STD_LIB) == STD.bytes

    /** Best installed tier: `ll` when the side-loaded pack is present
     *  (top priority), else the bundled `std`. */
    fun bestModel(ctx: Context): Model =
        if (GxNsPack.llFile(ctx) != null) LL else STD

    class Engine(val ptr: Long, val model: Model)

    /** Engine creation for the tier `m`; null when the runtime is not
     *  loaded, the model cannot be read, or native creation fails. */
    fun create(ctx: Context, m: Model): Engine? {
        if (!loaded) return null
        val buf = runCatching { readAll(ctx, m) }.getOrNull()
            ?: return null
        /**
         * A zero handle signals native creation failure.
         */
        val h = nativeCreate(buf, m.latency)
        return if (h != 0L) Engine(h, m) else null
    }

    fun destroy(e: Engine) = nativeDestroy(e.ptr)

    /** Native benchmark of tier `m` on the bundled clip (std is also
     *  compared against its reference output).
     *  @return map with p50Us, p95Us, maxUs, inDb, outDb, paritySnrDb. */
    fun benchmark(ctx: Context, m: Model): Map<String, Any?> {
        val start = System.nanoTime()
        // The reason is whatever loadError was last recorded, which may come from an earlier
        // manifest check, else load_failed.
        val eng = create(ctx, m) ?: return mapOf(
            "ok" to false, "reason" to (loadError ?: "load_failed"), "model" to m.id)
        try {
            val wav = libBytes(ctx, BENCH_CLIP)
            val clean = wavPcm16(wav)
            // Only std has a reference output, so ll always reports a null parity.
            val ref = if (m === STD) pcm16(libBytes(ctx, BENCH_REF_STD)) else null
            val stats = IntArray(6)
            // Runs 20 warm-up frames, then 200 measured frames.
            val rc = nativeBenchmark(eng.ptr, clean, ref, 20, 200, stats)
            if (rc != 0) return mapOf("ok" to false, "reason" to "bench_rc_$rc", "model" to m.id)
            // Levels arrive in hundredths of a dB, so -2350 becomes -23.5.
            val inDb = stats[3] / 100.0
            val outDb = stats[4] / 100.0
            // -99900 marks parity as not measured.
            val parity = if (stats[5] == -99900) null else stats[5] / 100.0
            // Deep-silence pass: feed a low-level clip and demand the
            // output does not drop more than 6 dB below its input.
            val quiet = quietClip(clean)
            val qs = IntArray(6)
            val qrc = nativeBenchmark(eng.ptr, quiet, null, 0,
                clean.size / 480, qs)
            val quietIn = qs[3] / 100.0
            val quietOut = qs[4] / 100.0
            val silenceOk = qrc == 0 && quietOut >= quietIn - 6.0
            return mapOf(
                "ok" to true, "model" to m.id, "sha256" to m.sha256,
                "runtime" to RUNTIME,
                "p50Us" to stats[0], "p95Us" to stats[1], "maxUs" to stats[2],
                "inDb" to inDb, "outDb" to outDb, "paritySnrDb" to parity,
                // Output level must stay within -30/+6 dB of the input,
                // parity (when measured) at least 25 dB, and the quiet
                // pass must hold.
                "outputOk" to (outDb > inDb - 30.0 && outDb < inDb + 6.0 &&
                    (parity == null || parity >= 25.0) && silenceOk),
                "quietInDb" to quietIn, "quietOutDb" to quietOut,
                "ms" to ((System.nanoTime() - start) / 1_000_000))
        } finally {
            // Runs on every exit after creation, including the bench_rc early return.
            destroy(eng)
        }
    }

    /** WAV `data` chunk → int16 PCM (RIFF walk). */
    private fun wavPcm16(b: ByteArray): ShortArray {
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        // Skips the 12-byte RIFF/WAVE header before the chunk list.
        var p = 12
        while (p + 8 <= b.size) {
            val id = String(b, p, 4, Charsets.US_ASCII)
            val n = bb.getInt(p + 4)
            // The end is clamped so a truncated data chunk yields what is present.
            if (id == "data") return pcm16(b.copyOfRange(p + 8, minOf(b.size, p + 8 + n)))
            // RIFF chunks are padded to an even length, so odd sizes skip one pad byte.
            p += 8 + n + (n and 1)
        }
        // With no data chunk the clip is empty.
        return ShortArray(0)
    }

    private fun pcm16(b: ByteArray): ShortArray {
        // A trailing odd byte is dropped.
        val s = ShortArray(b.size / 2)
        java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s)
        return s
    }

    private fun readAll(ctx: Context, m: Model): ByteBuffer? {
        val bytes = if (m === STD) {
            libBytes(ctx, STD_LIB)
        } else {
            val f = GxNsPack.llFile(ctx) ?: return null
            f.readBytes()
        }
        // Direct buffer for the native side; flip leaves position 0 and limit at the model size.
        val buf = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
        buf.put(bytes); buf.flip()
        return buf
    }

    /** Silence fixture: the clip rescaled so its level lands at
     *  QUIET_DBFS, plus the native pregain for that level. */
    internal fun quietClip(clip: ShortArray): ShortArray {
        var e = 0.0
        for (s in clip) e += s.toDouble() * s
        // Mean power relative to full scale; maxOf avoids dividing by zero on an empty clip, and
        // 1e-20 keeps silence at -200 dBFS instead of -infinity.
        val dbfs = 10.0 * log10(e / maxOf(1, clip.size) / (32768.0 * 32768.0) + 1e-20)
        // With the clip at -20 dBFS and zero pregain, scale is 10^(-25/20), about 0.056.
        val scale = 10.0.pow((QUIET_DBFS - dbfs +
            GxNsNative.nativePregainForLevel(QUIET_DBFS.toFloat())) / 20.0)
        return ShortArray(clip.size) { i ->
            (clip[i] * scale).coerceIn(-32768.0, 32767.0).toInt().toShort()
        }
    }

    private const val QUIET_DBFS = -45.0

    @JvmStatic private external fun nativeCreate(model: ByteBuffer, latency: Int): Long
    @JvmStatic private external fun nativeDestroy(h: Long)
    @JvmStatic private external fun nativeBenchmark(h: Long, clip: ShortArray?,
                                                    ref: ShortArray?, warm: Int,
                                                    frames: Int, out: IntArray?): Int
}

/*
 * Bridges to the native library gxns, which is loaded lazily on the first available() call, with
 * any load failure recorded in loadError. Engine names map to the integer codes the native side
 * takes. The long that nativeCreate returns is passed as h to the other per-instance native calls.
 */
package com.weldelix.zalrelin_cloud.rtc

import java.nio.ByteBuffer

object GxNsNative {
    @Volatile
    var loadError: String? = null
        private set

    private val loaded: Boolean by lazy { initialValue() }

    /**
     * Runs once, through the lazy delegate, when loaded is first read; catching Throwable also
     * covers UnsatisfiedLinkError, so a missing library yields false rather than a crash.
     */
    fun initialValue(): Boolean = try {
        System.loadLibrary("gxns")
        true
    } catch (t: Throwable) {
        loadError = "library_missing: ${t.javaClass.simpleName}"
        false
    }

    fun available(): Boolean {
        return loaded
    }

    // Engine codes passed to the native side.
    const val ENGINE_OFF = 0
    const val ENGINE_RNNOISE = 1
    const val ENGINE_DFN3 = 2

    /**
     * Codes other than 1 and 2, ENGINE_OFF included, map to "off"; engineOf maps null or any other
     * name back to ENGINE_OFF, so the three known values round-trip.
     */
    fun engineName(code: Int): String = when (code) {
        ENGINE_RNNOISE -> "rnnoise"
        ENGINE_DFN3 -> "dfn3"
        else -> "off"
    }

    fun engineOf(name: String?): Int = when (name) {
        "rnnoise" -> ENGINE_RNNOISE
        "dfn3" -> ENGINE_DFN3
        else -> ENGINE_OFF
    }

    // AGC_BEFORE_NS: gain → engine. AGC_AFTER_NS: engine → gain.
    const val AGC_AFTER_NS = 0
    const val AGC_BEFORE_NS = 1

    @JvmStatic
    external fun nativeCreate(engine: Int, agcEnabled: Int, agcOrder: Int,
                              watchdogUs: Int, p95WindowBlocks: Int): Long
    @JvmStatic
    external fun nativeSetAgc(h: Long, enabled: Boolean, order: Int)
    @JvmStatic
    external fun nativeSetBypass(h: Long, bypass: Boolean)
    @JvmStatic
    external fun nativeSetEngine(h: Long, engineCode: Int)
    @JvmStatic
    external fun nativeAttachExternal(h: Long, enginePtr: Long): Int
    @JvmStatic
    external fun nativeSetStudioLimits(h: Long, maxAllowanceCentiDb: Int, p95BudgetUs: Int)
    @JvmStatic
    external fun nativeProcess(h: Long, pcm: ByteBuffer?, frameCount: Int, sampleRate: Int): Int
    @JvmStatic
    external fun nativeResetStats(h: Long)
    @JvmStatic
    external fun nativeRequestReset(h: Long)
    @JvmStatic
    external fun nativeDestroy(h: Long)
    @JvmStatic
    external fun nativePregainForLevel(levelDb: Float): Float
    @JvmStatic
    external fun nativeStats(h: Long, out: IntArray)
    @JvmStatic
    external fun nativeStatus(h: Long, out: IntArray): Int
    @JvmStatic
    external fun nativeBlocks(h: Long): Int
    @JvmStatic
    external fun nativeReasonName(reason: Int): String
}

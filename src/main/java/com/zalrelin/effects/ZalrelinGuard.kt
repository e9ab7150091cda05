package com.zalrelin.effects

import charsets.CharsetConstants
import androidx.annotation.Keep
import java.io.IOException

/** JNI gate for the sealed shader bundle and the pack signature check. */
@Keep
object ZalrelinGuard {
    @Keep @JvmStatic private external fun c(token: ByteArray): ByteArray?
    @Keep @JvmStatic private external fun d(manifest: ByteArray, signature: ByteArray): Boolean
    @Keep @JvmStatic private external fun a(blob: ByteArray): Boolean
    @Keep @JvmStatic private external fun b(name: String): ByteArray?

    @Volatile private var loaded = false
    @Volatile private var libLoaded = false

    /** Lazily load the .so and the sealed shader bundle before first use. */
    private fun ensure(context: android.content.Context) {
        // Fast path without the lock; loaded is volatile, so once a thread sets it, others see it
        // and skip the load.
        if (loaded) return
        synchronized(this) {
            // Check again under the lock so only one thread loads the library and the bundle.
            if (loaded) return
            System.loadLibrary("zalrelin_guard")
            val blob = context.assets.open("gx.bin").use { it.readBytes() }
            // On failure, check throws IllegalStateException and loaded stays false, so the next
            // call retries the whole load.
            check(a(blob)) { "shader blob could not be loaded" }
            loaded = true
        }
    }

    /** Entry from the loaded bundle; throws if it is not available. */
    @Throws(IOException::class)
    fun bytes(context: android.content.Context, path: String): ByteArray {
        ensure(context)
        // A null result becomes an IllegalStateException from error(), not the declared
        // IOException.
        return b(path) ?: error("entry not available: $path")
    }

    /** Shader source from the loaded bundle, decoded as text; throws if it is not available. */
    @Throws(IOException::class)
    fun shader(context: android.content.Context, path: String): String {
        ensure(context)
        val data = b(path) ?: error("shader not available: $path")
        return String(data, CharsetConstants.TEXT)
    }

    /**
     * The token is encoded with CharsetConstants.TOKEN and the native result is returned
     * unchanged, null included.
     */
    @Throws(IOException::class)
    fun verifiedPayload(context: android.content.Context, token: String): ByteArray? {
        ensure(context)
        return c(token.toByteArray(CharsetConstants.TOKEN))
    }

    /**
     * Checks the signature on the pack manifest in the native library,
     * loading the library first if needed.
     */
    fun verifyPackSignature(manifest: ByteArray, signature: ByteArray): Boolean {
        // libLoaded is separate from loaded, so this path loads only the library and never reads
        // the bundle.
        if (!libLoaded) synchronized(this) {
            if (!libLoaded) { System.loadLibrary("zalrelin_guard"); libLoaded = true }
        }
        return d(manifest, signature)
    }
}

/*
 * Reads model bytes from app assets, falling back to a file from ModelRegistry's resolver. It also
 * checks under a lock whether a configuration provider is registered, loading a class by name to
 * trigger one.
 */
package app.render

import android.content.Context
import com.zalrelin.effects.EffectsPackMissingException
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal object ModelLoader {
    val bundleLoadStarted = AtomicBoolean(false)
    @Volatile
    var bundleReady = false
    val loadCount = AtomicInteger(0)

    @JvmStatic
    fun findModelFile(model: String, fileName: String): File? {
        try {
            val resolver = ModelRegistry.fileResolver
            if (resolver != null) {
                // Only an existing regular file is returned; any throwable from the resolver
                // yields null.
                val file = resolver.invoke(model, fileName) as File?
                if (file != null && file.isFile) return file
            }
        } catch (e: Throwable) {
        }
        return null
    }

    @JvmStatic
    fun readAssetBytes(context: Context, name: String): ByteArray {
        try {
            // use closes the stream on return; only FileNotFoundException triggers the fallback,
            // and other I/O errors propagate.
            context.assets.open(name).use { return it.readBytes() }
        } catch (e: FileNotFoundException) {
        }

        // Not packaged as an asset: fall back to a model file supplied by the registry.
        val f = findModelFile("model", name) ?: throw EffectsPackMissingException("model $name")
        return f.readBytes()
    }

    fun isBundledReady(): Boolean {
        if (ConfigHolder.provider != null) return true
        // The unlocked check skips the lock once a provider exists, and the recheck inside keeps
        // the class load to one thread at a time.
        synchronized(ModelLoader) {
            if (ConfigHolder.provider == null) {
                // Initializing the bundled pack class is expected to register it with ConfigHolder.
                try { Class.forName("com.zalrelin.effects.pack.ZalrelinPackBundled", true, ModelLoader::class.java.classLoader) } catch (e: Throwable) {}
                return ConfigHolder.provider != null
            }
            return true
        }
    }
}

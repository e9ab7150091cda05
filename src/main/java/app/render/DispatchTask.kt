/*
 * Runs one of fifteen small jobs picked by kind, casting payload to whatever that job expects.
 * Kinds 0 to 13 each have a branch, and any other kind falls to the ItemSource branch. A payload
 * of the wrong type throws ClassCastException. Some branches return a built value, others Unit.
 */
package app.render

import android.content.Context
import android.os.StatFs
import androidx.credentials.exceptions.ClearCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import app.datastore.ActiveFiles
import app.effects.pack.ColorSpace
import app.effects.pack.PackDownloader
import app.images.ImageCacheConfig
import app.jobs.JobHandle
import app.models.SourceModel
import app.sources.CallbackSource
import app.sources.ItemSource
import app.sources.ValueSource
import app.storage.StorageHandle
import app.tasks.HandleTask
import app.validation.SemanticVersion
import kotlin.jvm.internal.Ref
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.math.BigInteger

internal class DispatchTask(val payload: Any?, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // The load counter rises before the callback runs. Any Throwable from the callback is
        // swallowed, so the counter also counts failed runs.
        0 -> { ModelLoader.loadCount.incrementAndGet(); try { (payload as (() -> Any?)?)?.invoke() } catch (e: Throwable) {}; Unit }
        1 -> Look.loader.load(payload as Context)
        2 -> {
            val ref = payload as Ref.ObjectRef<*>
            PackHooks.overrideResolver = if ((ref.element as PackDownloader).installedPack != null) ColorSpace(ref) else null
            // getOrThrow rethrows a reload failure, and the resolver set just above stays in
            // place.
            runCatching { PackHooks.reloadTask?.invoke() }.getOrThrow()
            Unit
        }
        3 -> { (payload as androidx.recyclerview.widget.B_2)
            .b(ClearCredentialUnsupportedException("Your device doesn't support credential manager")); Unit }
        4 -> { (payload as com.google.android.gms.internal.firebase_auth_api.h_2)
            .b(GetCredentialUnsupportedException("Your device doesn't support credential manager")); Unit }
        5 -> (payload as StorageHandle).executor().execute(HandleTask(payload, 1))
        6 -> (payload as JobHandle).executor().execute(HandleTask(payload, 3))
        7 -> (payload as SemanticVersion).let {
            // Puts major, minor and patch in 32-bit fields: major is shifted 64 bits, minor 32
            // bits, and patch is not shifted. Example: 1.2.3 gives 2^64 + 2·2^32 + 3.
            BigInteger.valueOf(it.major.toLong()).shiftLeft(32)
                .or(BigInteger.valueOf(it.minor.toLong())).shiftLeft(32)
                .or(BigInteger.valueOf(it.patch.toLong()))
        }
        8 -> {
            // Removes the path under ActiveFiles.lock so other users of the path set see a
            // consistent set.
            synchronized(ActiveFiles.lock) {
                ActiveFiles.paths.remove((payload as File).absolutePath)
            }
            Unit
        }
        9 -> androidx.lifecycle.P_2.e(payload as androidx.lifecycle.b0_2)
        // The extension check is exact and case-sensitive. "x.preferences_pb" passes. A name with
        // no dot gets an empty extension and fails with IllegalStateException.
        10 -> ((payload as () -> Any?)() as File).let { file ->
            check(file.name.substringAfterLast('.', "").equals("preferences_pb")) {
                "File extension for file: $file does not match required extension for Preferences file: preferences_pb"
            }
            file.absoluteFile
        }
        11 -> OkHttpClient.Builder().let {
            // The directory is created first because StatFs needs a path that exists.
            val cacheDir = File((payload as ImageCacheConfig).context.cacheDir, "image_cache").also { d -> d.mkdirs() }
            // 2% of the volume, clamped to 10..250 MiB; 10 MiB if the volume can't be queried.
            val cacheSize = try {
                val s = StatFs(cacheDir.absolutePath)
                (0.02 * s.blockCountLong * s.blockSizeLong).toLong().coerceIn(10L * 1024 * 1024, 250L * 1024 * 1024)
            } catch (e: Exception) {
                10L * 1024 * 1024
            }
            it.cache(Cache(cacheDir, cacheSize))
        }.build()
        // Always reports false to the callback.
        12 -> { (payload as CallbackSource).callback.invoke(false); Unit }
        13 -> SourceModel((payload as ValueSource).value)
        else -> SourceModel((payload as ItemSource).item)
    }
}

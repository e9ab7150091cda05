package app.effects.pack

import java.io.File
import kotlin.jvm.internal.Ref

/** Resolves a model file name inside the pack that the downloader in [ref] has installed; null when absent. */
internal class ColorSpace(val ref: Ref.ObjectRef<*>) : (String) -> File? {
    override fun invoke(name: String): File? =
        (ref.element as PackDownloader).installedPack?.let { File(it, name) }?.takeIf { it.isFile }
}

package app.render

import android.content.Context
import java.io.File

/**
 * A look source or the outcome of loading one: FaceEffectsPlugin.parseSource reads the "source"
 * argument into a source, LookRepository.resolveLook turns a source into [ApplySuccess] or
 * [ApplyError]. [TextSlot] is the asset source.
 */
abstract class ApplyResult {
    companion object {
        /** The built-in look [name]. */
        @JvmStatic
        fun load(context: Context, name: String): ApplyResult = GfxPresetHelpers.loadBuiltinPreset(context, name)

        /** The look applied after start: the first built-in look, as ("builtin", name). */
        @JvmStatic
        fun defaultSelection(context: Context): Pair<String, String> =
            Pair("builtin", GfxPresetHelpers.builtinPresetNames(context).first())
    }
}

/** A loaded look. */
class ApplySuccess(val look: Look) : ApplyResult()

/** A built-in look, by its preset name. */
class BuiltinLookSource(val presetName: String) : ApplyResult()

/** A look file on the device. */
class FileLook(val file: File) : ApplyResult()

/** A look given as its bytes. */
class ByteArrayLook(val bytes: ByteArray) : ApplyResult()

/** A look downloaded over HTTPS, pinned to [sha256] when it is given. */
class UrlLookSource(val url: String, val sha256: String?) : ApplyResult()

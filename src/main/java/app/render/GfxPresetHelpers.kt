package app.render

import android.content.Context
import app.effects.EffectFactory
import java.io.IOException

/** The built-in looks: assets/presets/<name>.gfx. */
object GfxPresetHelpers {
    fun loadBuiltinPreset(context: Context, name: String): ApplyResult {
        // Every failure to read a preset is reported as an unknown preset.
        val bytes = try {
            context.assets.open("presets/$name.gfx").use { it.readBytes() }
        } catch (e: IOException) {
            return ApplyError("E_UNKNOWN_PRESET", "no built-in preset named \"$name\"")
        }
        return EffectFactory.fromBytes(context, bytes)
    }

    /** The names of the built-in looks, sorted. */
    fun builtinPresetNames(context: Context): List<String> =
        context.assets.list("presets").orEmpty().filter { it.endsWith(".gfx") }.map { it.removeSuffix(".gfx") }.sorted()
}

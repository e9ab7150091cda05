package app.render

import app.effects.EffectFactory
import com.zalrelin.effects.GfxException

object GlUtil {
    /** Parses a look file against [schema]; throws GfxException(code, message) when [bytes] is not a valid look. */
    @Throws(GfxException::class)
    fun parseGfxArchive(bytes: ByteArray, schema: ParamSpecs): Look = EffectFactory.parse(bytes, schema)
}

package app.effects

import android.content.Context
import app.render.ApplyError
import app.render.ApplyResult
import app.render.ApplySuccess
import app.render.Look
import app.render.LookRepository

/**
 * EffectFactory.resolve: the look of [source] (a look source of FaceEffectsPlugin.parseSource),
 * loaded through LookRepository.resolveLook; a failure throws CallException with its code.
 */
@Throws(CallException::class)
fun EffectFactory.Companion.resolve(context: Context, source: ApplyResult): Look =
    when (val loaded = LookRepository.resolveLook(context, source)) {
        is ApplySuccess -> loaded.look
        is ApplyError -> throw CallException(loaded.code, loaded.message)
        else -> throw NoWhenBranchMatchedException()
    }

/*
 * Resolves the look described by a MethodCall through LookRepository, then either applies it to
 * the session or only stores it, returning its cacheKey. An ApplyError becomes a CallException
 * with the same code and message.
 */
package app.effects

import app.render.ApplyError
import app.render.ApplySuccess
import app.render.LookRepository

import io.flutter.plugin.common.MethodCall

/**
 * session is where the look goes. Index 0 applies the look with applyLook, and other
 * indexes only store it. Both return look.cacheKey.
 */
class MethodHandler(private val plugin: FaceEffectsPlugin, private val call: MethodCall, private val session: Session, private val index: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (index) {
            0 -> {
                val resolveResult = LookRepository.resolveLook(plugin.appContext, FaceEffectsPlugin.parseSource(call))
                return when (resolveResult) {
                    is ApplySuccess -> {
                        val look = resolveResult.look
                        plugin.applyLook(session, look)
                        look.cacheKey
                    }
                    is ApplyError -> throw CallException(resolveResult.code, resolveResult.message)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> {
                val resolveResult = LookRepository.resolveLook(plugin.appContext, FaceEffectsPlugin.parseSource(call))
                return when (resolveResult) {
                    is ApplySuccess -> {
                        // Storing skips applyLook; currentLookResult is still called but its value
                        // is discarded, and the caller gets only the cache key.
                        session.look = resolveResult.look
                        plugin.currentLookResult(session)
                        resolveResult.look.cacheKey
                    }
                    is ApplyError -> throw CallException(resolveResult.code, resolveResult.message)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}

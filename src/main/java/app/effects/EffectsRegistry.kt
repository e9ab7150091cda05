package app.effects

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The live effects plug-ins (one per engine, added on attach and removed on detach) and the
 * provider of the EGL context that the engine shares with WebRTC.
 */
object EffectsRegistry {
    val list = CopyOnWriteArrayList<FaceEffectsPlugin>()

    @Volatile var provider: (() -> Any?)? = null
}

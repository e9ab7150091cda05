package app.effects

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The live effects plug-ins (one per engine, added on attach and removed on detach).
 */
object EffectsRegistry {
    val list = CopyOnWriteArrayList<FaceEffectsPlugin>()
}

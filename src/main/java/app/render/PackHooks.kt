package app.render

import java.io.File

/** Hooks set when the effects pack changes: the pack's file resolver and the reload to run after it. */
internal object PackHooks {
    @Volatile var overrideResolver: ((String) -> File?)? = null
    @Volatile var reloadTask: (() -> Any?)? = null
}

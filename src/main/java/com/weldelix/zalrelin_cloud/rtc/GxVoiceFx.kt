package com.weldelix.zalrelin_cloud.rtc

/**
 * The voice-effects processor's thread, as app.render.NamedThreadFactory kind 6 makes it; the
 * processor itself is not in the project.
 */
object GxVoiceFx {
    @JvmStatic
    fun newFxThread(r: Runnable): Thread = Thread(r, "ZalrelinVoiceFx")
}

package com.weldelix.zalrelin_cloud.music

/**
 * The music mixer plug-in, of which the project has only what app.render.NamedThreadFactory kind 4
 * calls: the mixer's thread. Its handlers (MixerCallTask) wait for the plug-in itself.
 */
class MusicMixerPlugin {
    companion object {
        @JvmStatic
        fun newMixerThread(r: Runnable): Thread = Thread(r, "ZalrelinMixer")
    }
}

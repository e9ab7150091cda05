package com.weldelix.zalrelin_cloud.rtc

import android.os.Handler
import android.os.Looper

/**
 * Renders a track's audio for Dart. Only what the build calls is here: the main-thread handler that
 * its events go out on (app/bridge/ProviderFactory kind 7 makes it once).
 */
class AudioRenderer {
    companion object {
        fun initialValue(): Handler = Handler(Looper.getMainLooper())
    }
}

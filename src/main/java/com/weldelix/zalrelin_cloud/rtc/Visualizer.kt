package com.weldelix.zalrelin_cloud.rtc

import android.os.Handler
import android.os.Looper

/**
 * Reports a track's audio levels to Dart. Only what the build calls is here: the main-thread handler
 * that its reports go out on (app/bridge/ProviderFactory kind 11 makes it once).
 */
class Visualizer {
    companion object {
        fun initialValue(): Handler = Handler(Looper.getMainLooper())
    }
}

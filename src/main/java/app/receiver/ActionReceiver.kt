package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.effects.FaceEffectsPlugin
import app.render.FlagHolder

/**
 * The debug receiver EngineStarter registers for "com.zalrelin.effects.DEBUG" while FlagHolder.debug
 * is set (kind 1). Nothing says more of the broadcast than its name, so it does the plainest debug
 * job: each broadcast switches the perf logging that start's perfLog turns on (FlagHolder.logTimings,
 * logStages and the session's debugLog) on or off, and logs the flags.
 */
class ActionReceiver(private val plugin: FaceEffectsPlugin, private val index: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (index) {
            1 -> {
                val on = !FlagHolder.logTimings
                FlagHolder.logTimings = on
                FlagHolder.logStages = on
                plugin.session?.debugLog = on
                Log.d("zalrelin_effects", "debug=${FlagHolder.debug} logTimings=$on logStages=$on")
            }
        }
    }
}

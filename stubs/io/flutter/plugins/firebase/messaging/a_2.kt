// Stand-in for the messaging plug-in's background work service (SwitchRunnable kinds 16/17 drain
// its work): [a] its job-scheduler side, [e] the work queued without it, [c] handles one intent,
// [d] ends the drain and stops the service when no work is left.
package io.flutter.plugins.firebase.messaging

import android.app.Service
import android.app.job.JobParameters
import android.content.Intent

abstract class a_2 : Service() {
    class JobEngine(val service: Service) {
        val lock = Any()
        var params: JobParameters? = null
    }

    var a: JobEngine? = null
    val e = ArrayList<Any?>()

    abstract fun c(intent: Intent)

    fun d() {
        synchronized(e) { if (e.isEmpty()) stopSelf() }
    }
}

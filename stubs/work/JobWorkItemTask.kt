// Stand-in for a piece of work taken from the job scheduler (SwitchRunnable kind 17): finishing
// it completes the item on the job's parameters.
package work

import android.app.job.JobWorkItem
import android.content.Intent
import io.flutter.plugins.firebase.messaging.a_2

class JobWorkItemTask(val engine: a_2.JobEngine, val item: JobWorkItem) : ApplyTask() {
    override val intent: Intent get() = item.intent

    override fun finish() {
        synchronized(engine.lock) { engine.params?.completeWork(item) }
    }
}

// Stand-ins for a renamed task queue and its runners (app/bridge/MediaTask kinds 20 and 21): a runner
// stores its outcome, the queue moves it from active to completed and tells its listeners.
package tasks

interface Producer {
    fun isPersistent(): Boolean
}

class OutcomeSource(val target: Any?)

class TaskOutcome(val onComplete: Runnable, val source: OutcomeSource?, private val requestId: Any?) {
    fun requestId(): Any? = requestId
}

class TaskRunner(val finishCallback: Runnable) {
    var outcome: TaskOutcome? = null
}

open class TaskQueue(val onFinished: (TaskRunner) -> Unit) {
    val active = ArrayList<TaskRunner>()
    val completed = LinkedHashSet<TaskRunner>()
    val byRequestId = HashMap<Any?, TaskRunner>()

    fun notifyFinished(task: TaskRunner) {
        onFinished(task)
    }
}

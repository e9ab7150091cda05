// Stand-ins for renamed library types that app/bridge/DispatchRunnable kinds 2 and 19 name: an entry
// of a player's period queue, and a transport scheduler's send task.
package shared

import backends.Backend
import events.EventRequest
import scheduling.Scheduler

class QueueEntry(val periodIndex: Int)

class SchedulerTask(val scheduler: Scheduler, val request: EventRequest, val backend: Backend, val kind: Int) : Runnable {
    override fun run() {
        backend.send(request)
    }
}

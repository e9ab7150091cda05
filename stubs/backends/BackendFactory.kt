// Stand-in for a transport library's renamed backend factory (app/bridge/DispatchRunnable kind 19):
// gives the backend a job sends through, which keeps what it sent.
package backends

import events.EventRequest
import events.JobSpec

class BackendFactory(val name: String) {
    fun decorate(job: JobSpec): Backend = Backend(name, job)
}

class Backend(val name: String, val job: JobSpec) {
    val sent = ArrayList<EventRequest>()

    fun send(request: EventRequest) {
        sent.add(request)
    }
}

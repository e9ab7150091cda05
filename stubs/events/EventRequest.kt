// Stand-ins for a transport library's renamed event and job (app/bridge/DispatchRunnable kind 19).
package events

class EventRequest(private val backendName: String, val payload: ByteArray) {
    fun backendName(): String = backendName
}

class JobSpec(val id: String)

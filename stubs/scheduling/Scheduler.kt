// Stand-in for a transport library's renamed default scheduler (app/bridge/DispatchRunnable kind 19):
// its registry of named backends, the executor its sends run on, and its logger.
package scheduling

import backends.BackendFactory
import java.util.concurrent.Executor
import java.util.logging.Logger

class Scheduler(val backendRegistry: BackendRegistry, val workExecutor: Executor) {
    companion object {
        @JvmField val logger: Logger = Logger.getLogger("DefaultScheduler")
    }
}

class BackendRegistry(private val factories: Map<String, BackendFactory>) {
    fun lookup(name: String): BackendFactory? = factories[name]
}

// Stand-in for a renamed task that runs a storage (kind 1) or job (kind 3) handle's work
// (app/render/DispatchTask kinds 5 and 6 queue it).
package app.tasks

import app.jobs.JobHandle
import app.storage.StorageHandle

class HandleTask(val handle: Any, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) (handle as StorageHandle).work.run() else (handle as JobHandle).work.run()
    }
}

// Stand-in for renamed credentials intent controller internals, which no registry serves under
// these names: results and errors go to the controller's callback on its executor.
package intents

import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor

class IntentController(val executor: Executor, val callback: (Any?) -> Unit)

class IntentErrorTask(val controller: IntentController, val exception: GetCredentialException, val kind: Int) : Runnable {
    override fun run() = controller.callback(exception)
}

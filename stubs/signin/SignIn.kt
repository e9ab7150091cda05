// Stand-in for renamed credentials sign-in controller internals, which no registry serves under
// these names: results and errors go to the controller's callback on its executor.
package signin

import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor

class SignInController(val executor: Executor, val callback: (Any?) -> Unit)

class SignInErrorTask(val controller: SignInController, val exception: GetCredentialException, val kind: Int) : Runnable {
    override fun run() = controller.callback(exception)
}

// Stand-in for the renamed credentials controller runnables: hands a result (or the value a ref
// holds) to the sign-in or intent controller's callback.
package dispatch

import intents.IntentController
import kotlin.jvm.internal.Ref
import signin.SignInController

class DispatchTask(val kind: Int, val controller: Any, val argument: Any?) : Runnable {
    override fun run() {
        val value = if (argument is Ref.ObjectRef<*>) argument.element else argument
        when (controller) {
            is SignInController -> controller.callback(value)
            is IntentController -> controller.callback(value)
        }
    }
}

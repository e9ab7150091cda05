// Stand-in for renamed credentials-play-services internals named by app/render/CallbackAdapter kind 2:
// a request controller [d_2] whose callback executor [g] runs [b_2], which hands the failure back to it.
package U0

import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor

open class d_2(private val executor: Executor) {
    @Volatile var failure: GetCredentialException? = null

    fun g(): Executor = executor
}

class b_2(val controller: d_2, val cause: GetCredentialException, val kind: Int) : Runnable {
    override fun run() {
        controller.failure = cause
    }
}

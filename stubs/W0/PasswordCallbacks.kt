// Stand-in for renamed credentials-play-services internals named by app/render/CallbackAdapter kind 3:
// a password-request activity [c_2] whose callback executor [h] runs [b_2], which hands the failure back to it.
package W0

import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor

open class c_2(private val executor: Executor) {
    @Volatile var failure: GetCredentialException? = null

    fun h(): Executor = executor
}

class b_2(val activity: c_2, val cause: GetCredentialException, val kind: Int) : Runnable {
    override fun run() {
        activity.failure = cause
    }
}

/*
 * Routes a one-argument callback to one of several handlers, chosen by switchId. Each branch casts
 * the captured object and the input to the types it expects, so a mismatched pair fails with
 * ClassCastException. Branches either queue work on an executor or a main-thread Handler, close or
 * cancel the captured object, or compute and return a value. Branches that only cause side effects
 * return Unit.
 */
package app.render

import android.content.Context
import android.os.Handler
import android.view.View
import androidx.credentials.exceptions.GetCredentialException
import app.callback.CallbackListener
import app.task.ValuePostTask
import com.zalrelin.effects.GfxException
import kotlin.jvm.internal.Lambda

class CallbackAdapter(val captured: Any?, val switchId: Int) : Lambda<Any?>(1), (Any?) -> Any? {

    override fun invoke(input: Any?): Any? {
        val done = Unit
        val target = captured
        when (switchId) {
            0 -> {
                val e = input as RuntimeException
                val tracker = target as FaceTracker
                return done
            }
            1 -> {
                val bytes = input as ByteArray
                // A null result signals success to the caller, so failure is the only case that
                // yields a value.
                return try {
                    // Returns null when parsing succeeds. A GfxException becomes a CodedFailure
                    // whose message falls back to the code. Other exceptions propagate.
                    GlUtil.parseGfxArchive(
                        bytes,
                        Look.schema(target as Context),
                    )
                    null
                } catch (e: GfxException) {
                    CodedFailure(e.code, e.message ?: e.code)
                }
            }
            2 -> {
                val cause = input as GetCredentialException
                val consumer = target as U0.d_2
                // Wraps the consumer and cause in a U0.b_2 with flag 0 and runs it through
                // whatever g() returns, instead of handling it inline; branch 3 mirrors this with
                // h().
                consumer.g().execute(U0.b_2(consumer, cause, 0))
                return done
            }
            3 -> {
                val credentialException = input as GetCredentialException
                val newPasswordActivity = target as W0.c_2
                newPasswordActivity.h().execute(W0.b_2(newPasswordActivity, credentialException, 0))
                return done
            }
            4 -> {
                val cause = input as Throwable?
                val parent = target as Z0.O_2
                val scope = parent.j
                // Reports a non-null cause before closing. The lazy value is closed only if it was
                // already initialized, so a never-used one is not created just to be closed.
                if (cause != null) parent.h.b(Z0.a0_2(cause))
                if (scope.isInitialized()) scope.value.close()
                return done
            }
            5 -> {
                val e = input as Throwable?
                (target as I4.t_2).cancel(false)
                return done
            }
            6 -> {
                val mapEntry = input as Map.Entry<*, *>
                val local = target as Collection<String?>
                val view = mapEntry.value as View
                // Returns a Boolean instead of Unit, so this branch acts as a predicate over map
                // entries whose values are Views.
                return local.contains(view.transitionName)
            }
            else -> { val d = (input as Number).toDouble()
                val callback = target as CallbackListener
                (callback.handler as Handler).post(ValuePostTask(callback, d)); return done }
        }
    }
}

/*
 * One function type whose constructor kind picks which of several callbacks runs. The argument is
 * cast to that branch's expected type and the captured value supplies the context, so a mismatched
 * kind and argument fails with ClassCastException.
 */
package app.render

import android.content.Context
import android.os.Handler
import android.view.View
import androidx.credentials.exceptions.GetCredentialException
import com.zalrelin.effects.GfxException
import relay.ValueRelay
import tasks.PostValueTask

internal class CaptureCallback(private val kind: Int, private val captured: Any?) : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = when (kind) {
        0 -> {
            v as RuntimeException
            Unit
        }
        1 -> {
            val bytes = v as ByteArray
            try {
                val store = FrameRequest.store
                // Kind 1 installs the bytes into the store for the captured Context, returning
                // null on success and a LoadError on GfxException.
                GlUtil.installBundle(bytes, store.forContext(captured as Context))
                null
            } catch (f: GfxException) {
                val message = f.message
                val code = f.code
                // A missing message falls back to the error code.
                LoadError(code, message ?: code)
            }
        }
        2 -> {
            val e = v as GetCredentialException
            (captured as U0.d_2).g().execute(U0.b_2(captured, e, 0))
            Unit
        }
        3 -> {
            val e = v as GetCredentialException
            (captured as W0.c_2).h().execute(W0.b_2(captured, e, 0))
            Unit
        }
        4 -> {
            val cause = v as Throwable?
            val owner = captured as Z0.O_2
            val scope = owner.j
            if (cause != null) owner.h.b(Z0.a0_2(cause))
            // Checking isInitialized first avoids creating the lazy value only to close it.
            if (scope.isInitialized()) scope.value.close()
            Unit
        }
        5 -> {
            (captured as I4.t_2<*>).cancel(false)
            Unit
        }
        6 -> {
            val view = (v as Map.Entry<*, *>).value as View
            val os = K0.V_2.a
            (captured as Iterable<*>).contains(view.transitionName)
        }
        else -> {
            val j = v as Number
            val h = captured as ValueRelay
            (h.handler as Handler).post(PostValueTask(h, j.toDouble()))
            Unit
        }
    }
}

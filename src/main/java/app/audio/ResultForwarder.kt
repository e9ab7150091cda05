/*
 * Wraps a channel result so it can stand in where a `ResultCallback` is expected, with `equals`
 * and `hashCode` both drawn from the same function reference.
 */
package app.audio

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

// Adapts MethodChannel.Result::success to ResultCallback; equality follows the wrapped method reference.
class ResultForwarder(val result: MethodChannel.Result) : ResultCallback, FunctionAdapter {

    /**
     * A new reference is built on each call, so equality depends on what it refers to, the bound
     * result and `success`, not on object identity.
     */
    override fun getFunctionDelegate(): FunctionReferenceImpl =
        FunctionReferenceImpl(1, result, MethodChannel.Result::class.java, "success", "success(Ljava/lang/Object;)V", 0)

    override fun equals(other: Any?): Boolean {
        if (other is ResultCallback && other is FunctionAdapter) {
            return getFunctionDelegate() == other.functionDelegate
        }
        return false
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}

// Stand-in for CameraX's future utilities (renamed), which no registry here serves: built on the
// served androidx.concurrent futures.
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture

fun interface AsyncFunction<I, O> {
    fun apply(input: I): ListenableFuture<O>
}

interface FutureCallback<V> {
    fun onSuccess(result: V)
    fun onFailure(t: Throwable)
}

interface Listener2 {
    fun onSuccess(value: Any?)
    fun onFailure(throwable: Throwable?)
}

class FutureChain {
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}

class ListFuture {
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}

object Futures {
    @JvmStatic
    fun <V> immediateFuture(value: V): ListenableFuture<V> = ResolvableFuture.create<V>().also { it.set(value) }
}

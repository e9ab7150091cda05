// Stand-ins for renamed camera2-pipe creation internals (app/effects/LazyFactory kind 2): a gate on
// an executor, the callback layer, the setup, and the factory that makes the pipe handle from it.
package camera

import android.content.Context
import java.util.concurrent.Executor

class DispatchGate(val executor: Executor, val flags: Int)

class Layer(val deviceCallbacks: Any?, val sessionCallbacks: Any?, val args: Any?)

class PipeSetup(val context: Context, val gate: DispatchGate, val layer: Layer)

class PipeHandle(val setup: PipeSetup)

object CameraPipeFactory {
    @JvmStatic
    fun create(setup: PipeSetup): PipeHandle = PipeHandle(setup)
}

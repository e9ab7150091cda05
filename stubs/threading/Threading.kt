// Stand-in for renamed camera2-pipe threads.
package threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class CameraThreads(val executor: Lazy<Executor>, private val looper: Looper) {
    fun handler() = Handler(looper)
}

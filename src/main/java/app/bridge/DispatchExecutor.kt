package app.bridge

import android.os.Handler
import com.weldelix.zalrelin_cloud.rtc.GxMicMonitor
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.ParsingReader
import scheduling.HandlerScheduler
import tasks.TaskQueue
import java.util.concurrent.Executor

/**
 * Executor that forwards each `Runnable` to a different underlying target. Dispatches by [kind]:
 * * `0` → wraps the runnable in a [MediaTask] and runs it on a [MainThreadDispatcher]'s `dispatcher` executor
 * * `1` → enqueues on a [TaskQueue] stored in [target]
 * * `2` → posts to a `Handler` stored in [target]
 * * `3` → posts to the handler of a [HandlerScheduler] stored in [target]
 * * `4` → hands the runnable to a [GxMicMonitor] stored in [target]
 * * otherwise → hands the runnable to `ParsingReader` together with the [Metadata] stored in [target]
 */
class DispatchExecutor(
    private val target: Any,
    private val kind: Int,
) : Executor {

    /**
     * Each kind casts the target here, so a target of the wrong type fails with ClassCastException
     * on execute, not at construction.
     */
    override fun execute(command: Runnable) {
        // Any kind outside 0..4, negatives included, falls to the else branch.
        when (kind) {
            // The target itself also goes into the MediaTask, not only its executor.
            0 -> {
                (target as MainThreadDispatcher).dispatcher.execute(
                    MediaTask(3, target, command),
                )
            }
            1 -> {
                (target as TaskQueue).enqueue(command)
            }
            2 -> {
                (target as Handler).post(command)
            }
            3 -> {
                (target as HandlerScheduler).handler.post(command)
            }
            4 -> {
                GxMicMonitor.postToWorker(target as GxMicMonitor, command)
            }
            else -> ParsingReader.b(target as Metadata, command)
        }
    }
}

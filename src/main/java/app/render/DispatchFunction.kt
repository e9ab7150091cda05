/*
 * Implements a bound function reference whose invoke picks its behaviour by switchId. It can read
 * asset text through a UvMapper's context, reorder and prune a request queue in place, run a
 * command batch on a CommandProcessor, or pass a failure to the receiver. The queue branch mutates
 * the list it is given and completes or chains the requests it drops. Callers therefore see the
 * pruned queue once the call returns.
 */
package app.render

import androidx.camera.camera2.pipe.compat.RequestCloseAll
import app.bridge.CallbackDispatch
import app.command.Command
import app.command.CommandProcessor
import app.command.ProcessCommand
import app.command.ReleaseCommand
import app.command.SubmitCommand
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class DispatchFunction(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val switchId: Int,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        when (switchId) {
            0 -> {
                val path = arg as String
                // Branches 0 and 1 are identical.
                return GlUtil.readAssetText((receiver as UvMapper).context, path)
            }
            1 -> {
                val path = arg as String
                return GlUtil.readAssetText((receiver as UvMapper).context, path)
            }
            2 -> {
            val queue = arg as MutableList<F.C0_2>
            // 屏障请求移到队首，彼此保持原有顺序
            val barriers = queue.filterIsInstance<F.J1_2>()
            queue.removeAll(barriers)
            // Inserting the reversed list at index 0 one at a time restores the original order,
            // e.g. [a, J1, c, J2] becomes [J1, J2, a, c].
            for (barrier in barriers.reversed()) queue.add(0, barrier)
            // 最后一个 RequestCloseAll 之前的请求全部出队
            val closeIndex = queue.indexOfLast { it is RequestCloseAll }
            // An index of -1 (none found) or 0 (nothing before it) skips the drain. Otherwise
            // removeAt(0) runs exactly closeIndex times, leaving the last RequestCloseAll at the
            // front.
            if (closeIndex > 0) {
                val closeAll = queue[closeIndex] as RequestCloseAll
                repeat(closeIndex) {
                    val old = queue.removeAt(0)
                    when (old) {
                        is F.L1_2 -> old.b
                        is RequestCloseAll -> old.a
                        else -> null
                    }?.let { closeAll.a.invokeOnCompletion(CallbackDispatch(it, 3)) }
                    if (old is F.M1_2) old.a.a(null)
                }
            }
            // 记下后面还有冲突请求的下标，之后统一移除
            val stale = linkedSetOf<Int>()
            queue.forEachIndexed { index, request ->
                val conflict = when (request) {
                    is F.M1_2 -> {
                        val streamId = request.a.a
                        // The id-and-list set is compared as a whole. A later M1_2 conflicts if it
                        // has the same id or any different set. A later L1_2 conflicts if its
                        // mapped id falls in this set.
                        val cameras = (request.b + E.w_2(streamId)).toSet()
                        (index + 1 until queue.size).firstOrNull { next ->
                            when (val later = queue[next]) {
                                is F.L1_2 -> cameras.contains(E.w_2(later.a))
                                is F.M1_2 -> {
                                    val laterId = later.a.a
                                    val laterCameras = (later.b + E.w_2(laterId)).toSet()
                                    streamId == laterId || cameras != laterCameras
                                }
                                else -> false
                            }
                        }
                    }
                    is F.L1_2 -> (index + 1 until queue.size).firstOrNull { next ->
                        val later = queue[next]
                        // An F.L1_2 conflicts only with a later F.L1_2 that has an equal a.
                        later is F.L1_2 && later.a == request.a
                    }
                    else -> null
                }
                conflict?.let { next ->
                    val later = queue[next]
                    // Only the earlier request is marked, while the later one stays and is checked
                    // on its own turn. The queue is not modified during the scan, so the indices
                    // remain valid.
                    request.toString(); later.toString(); stale += index
                    if (request is F.L1_2 && later is F.L1_2) {
                        // The dropped earlier L1_2 is chained with code 4 to the completion of the
                        // later one's b.
                        later.b.invokeOnCompletion(CallbackDispatch(request, 4))
                    }
                }
            }
            val removed = ArrayList<F.C0_2>()
            // Ascending removal shifts the later items left by one each time, and subtracting
            // removed.size corrects for this; e.g. stale {1, 3} removes index 1, then index 2.
            for (index in stale.sorted()) removed += queue.removeAt(index - removed.size)
            // Dropped M1_2 requests are completed with null only after the list has been fully
            // pruned.
            removed.forEach { if (it is F.M1_2) it.a.a(null) }
            return Unit
            }
            3 -> {
                val batch = arg as List<Any?>
            with(receiver as CommandProcessor) {
            for (command in (batch as List<Command>)) {
            when (command) {
                is ReleaseCommand -> release(command.target)
                is SubmitCommand -> scope.launch(start = CoroutineStart.UNDISPATCHED) { ProcessCommand(command).invoke() }
                }
                }
                }
                return Unit
            }
            else -> {
                // Any other switchId treats the argument as a Throwable for the receiver.
                val cause = arg as Throwable
                (receiver as P7.j0_2).j(cause)
                return Unit
            }
        }
    }
}

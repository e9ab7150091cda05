/*
 * Routes an argument, by constructor kind, to a registry lookup, a pass over a mutable request
 * queue, an event loop or an error handler. processRequests edits one list in place, in three
 * passes. It moves F.J1_2 entries to the front, drops everything ahead of the last
 * RequestCloseAll, then removes each entry that findLaterDuplicate says a later one supersedes.
 */
package app.render

import androidx.camera.camera2.pipe.compat.RequestCloseAll
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import java.util.Objects

internal class DelegatingInvoker(private val kind: Int, private val receiver: Any) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(v: Any?): Any? = when (kind) {
        0 -> GlUtil.lookup((receiver as FrameRenderer).registry, v as String)
        1 -> GlUtil.lookup((receiver as FrameRenderer).registry, v as String)
        2 -> {
            processRequests(v as MutableList<F.C0_2>)
            Unit
        }
        3 -> {
            val target = receiver as I.x_2
            // I.j_2 events are handled at once, and I.n_2 events are launched undispatched in the
            // target's scope, so they start on the calling thread; other events are ignored.
            for (event in v as List<I.p_2>) {
                if (event is I.j_2) {
                    target.b(event.a)
                    continue
                }
                if (event is I.n_2) {
                    target.e.launch(start = CoroutineStart.UNDISPATCHED, block = I.s_2(event, null))
                }
            }
            Unit
        }
        else -> {
            (receiver as P7.j0_2).j(v as Throwable)
            Unit
        }
    }
}

private fun processRequests(requests: MutableList<F.C0_2>) {
    // Pending requests move to the front, keeping their relative order.
    val newRequests = requests.filterIsInstance<F.J1_2>()
    requests.removeAll(newRequests)
    // Inserting in reverse at index 0 keeps their order: [A, J1, B, J2] becomes [J1, J2, A, B].
    for (request in newRequests.reversed()) {
        requests.add(0, request)
    }
    val closeAllRequestIndex = requests.indexOfLast { it is RequestCloseAll }
    // Index 0 needs no work; otherwise removing the head that many times leaves the
    // RequestCloseAll first, e.g. [J1, L, C] becomes [C].
    if (closeAllRequestIndex > 0) {
        val closeAllRequest = requests[closeAllRequestIndex] as RequestCloseAll
        for (i in 0 until closeAllRequestIndex) {
            val toCancel = requests.removeAt(0)
            when (toCancel) {
                is F.L1_2 -> toCancel.b
                is RequestCloseAll -> toCancel.a
                else -> null
            }?.also {
                // A handler built from the dropped request's job runs when the close-all request's
                // job completes.
                closeAllRequest.a.invokeOnCompletion(B.w1_2(it, 3))
            }
            if (toCancel is F.M1_2) {
                toCancel.a.a(null)
            }
        }
    }
    // Indices of requests superseded by a later request in the queue.
    val removedOffsets = LinkedHashSet<Int>()
    requests.forEachIndexed { index, request ->
        val laterIndex = findLaterDuplicate(requests, index, request)
        if (laterIndex != null) {
            val laterRequest = requests[laterIndex]
            Objects.toString(request)
            Objects.toString(laterRequest)
            removedOffsets.add(index)
            if (request is F.L1_2 && laterRequest is F.L1_2) {
                laterRequest.b.invokeOnCompletion(B.w1_2(request, 4))
            }
        }
    }
    val pending = ArrayList<F.C0_2>()
    for (offset in removedOffsets.sorted()) {
        // Offsets ascend and each removal shifts later items left by one, so offsets {1, 3} remove
        // index 1, then index 2.
        pending.add(requests.removeAt(offset - pending.size))
    }
    for (request in pending) {
        if (request is F.M1_2) {
            request.a.a(null)
        }
    }
}

/**
 * Returns the first superseding later index, or null. An F.M1_2 is superseded by a later F.L1_2
 * whose wrapped id is in its id set, or by a later F.M1_2 with the same cameraId or a different id
 * set. An F.L1_2 is superseded only by a later F.L1_2 with an equal a.
 */
private fun findLaterDuplicate(requests: List<F.C0_2>, index: Int, request: F.C0_2): Int? {
    if (request is F.M1_2) {
        val cameraId = request.a.a
        val ids = (request.b + E.w_2(cameraId)).toSet()
        for (later in index + 1 until requests.size) {
            val laterRequest = requests[later]
            val conflicts = when (laterRequest) {
                is F.L1_2 -> ids.contains(E.w_2(laterRequest.a))
                is F.M1_2 -> {
                    val laterId = laterRequest.a.a
                    val laterIds = (laterRequest.b + E.w_2(laterId)).toSet()
                    cameraId == laterId || ids != laterIds
                }
                else -> false
            }
            if (conflicts) return later
        }
    } else if (request is F.L1_2) {
        for (later in index + 1 until requests.size) {
            val laterRequest = requests[later]
            if (laterRequest is F.L1_2 && laterRequest.a == request.a) return later
        }
    }
    return null
}

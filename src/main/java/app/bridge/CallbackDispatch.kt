/*
 * Acts as a one-argument function whose behaviour is fixed by the integer kind given at
 * construction. Each branch casts the captured target, and often the argument, to a concrete type
 * and runs one small action on it: completing futures and deferreds, unlocking a mutex, releasing
 * surfaces, appending to a deque, checking capture metadata against accepted values, or forwarding
 * to plugin and integrity callbacks. Nothing is checked at construction, so a target or argument
 * of the wrong type for its kind fails with a cast exception only when invoked. Any kind outside
 * 0–17 falls through to settling a CallbackToFutureAdapter completer.
 */
package app.bridge

import android.hardware.camera2.CaptureResult
import androidx.camera.core.impl.DeferrableSurface
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.mivono.user.gc_streaming.DeviceGuard
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.obmefen.flutter_callkit_incoming.CallkitEventCallback
import com.obmefen.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/**
 * Dispatches a captured callback selected by [kind].
 *
 * @property kind A discriminator indicating the required callback variant.
 * @property target The captured source object.
 */
class CallbackDispatch(@JvmField val target: Any?, @JvmField val kind: Int) : (Any?) -> Any? {

    /**
     * Builds a dispatcher on kind 13, so invoking it releases the given mutex whatever the
     * argument is.
     */
    constructor(lock: Mutex, owner: Any?) : this(target = lock, kind = 13)

    /**
     * Most branches return Unit; 9 and 12 return a Boolean, 16 a String, and 1, 10, 11, 14 and 15
     * return whatever the delegated call or field yields.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {

        0 -> {
            val source = target as PendingWorkHolder
            // Drops the held pending reference; the argument is not read.
            source.pending = null
            Unit
        }

        1 -> {
            val source = target as CameraGraphProvider
            val graphConfig = p1 as E.q_2
            val graphSource = source.graphSource

            // Holding the lock on c makes the check of d and the creation call one step for every
            // caller that uses the same lock; check throws IllegalStateException once d is set.
            synchronized(graphSource.c) {
                check(!graphSource.d)
                graphSource.c(graphConfig, E.v_2("CameraGraph-" + E.v_2.b.b()))
            }
        }
        2 -> {
            @Suppress("UNCHECKED_CAST")
            val source = target as List<DeferrableSurface>
            // Calls b() on each surface in list order; an empty list does nothing.
            source.forEach { it.b() }
            Unit
        }
        3 -> {
            @Suppress("UNCHECKED_CAST")
            val source = target as CompletableDeferred<Unit>
            // complete has no effect on an already completed deferred, so a second invocation
            // leaves the first completion in place.
            source.complete(Unit)
            Unit
        }
        4 -> {
            val source = target as F.L1_2
            source.b.complete(Unit)
            Unit
        }
        5 -> {
            val source = target as F.I1_2
            val activeCamera = p1 as F.c_2

            source.e.D(F.J1_2(activeCamera))
            Unit
        }
        6 -> {
            val source = target as F5.e_2
            val enabled = p1 as Boolean

            source.x.post(D1.n_2(1, source, enabled))
            Unit
        }
        7 -> {
            // Appends the argument, null included, at the tail of the holder's field f treated as
            // an ArrayDeque.
            @Suppress("UNCHECKED_CAST")
            val internalDeque = (target as C2.h_2).f as ArrayDeque<Any?>
            internalDeque.addLast(p1)
            Unit
        }
        8 -> {
            @Suppress("UNCHECKED_CAST")
            val internalDeque = (target as A.a_2).f as ArrayDeque<Any?>
            internalDeque.addLast(p1)
            Unit
        }

        // True when every key's value in the frame is one of its accepted values.
        9 -> {
            @Suppress("UNCHECKED_CAST")
            val acceptedValues = target as Map<CaptureResult.Key<*>, List<Any?>>
            val frame = p1 as F.r_2

            // An empty map yields true; with accepted values [2, 3], a reported 3 passes and a
            // reported 4 fails, and a null report passes only if null is listed.
            acceptedValues.all { (key, value) ->
                val reported = frame.c(key)
                value.contains(reported)
            }
        }
        // Runs the captured no-argument function; p1 is not read.
        10 -> (target as () -> Any?).invoke()
        11 -> {
            @Suppress("UNCHECKED_CAST")
            DeviceGuard.onIntegrityToken(
                target as Function2<Any?, Any?, Any?>,
                p1 as StandardIntegrityManager.StandardIntegrityToken
            )
        }
        12 -> {
            val expected = target as h0.e_2
            // Compares with equals, so an equal but distinct instance still matches.
            val actual = (p1 as R.M_2).a

            actual == expected
        }

        13 -> {
            (target as Mutex).unlock(null)
            Unit
        }
        14 -> {
            FlutterCallkitIncomingPlugin.a(
                target as CallkitEventCallback,
                p1 as WeakReference<*>
            )
        }
        15 -> (target as L.y_2).m
        // An identity match renders as "(this Collection)" so a collection holding itself does not
        // recurse; any other element, null included, goes through toString.
        16 -> if (p1 === target) {
            "(this Collection)"
        } else {
            p1.toString()
        }

        17 -> {
            val source = target as t8.n_2
            val playing = p1 as Boolean

            // true pauses e only when e is non-null; false calls d() instead.
            if (playing) {
                source.e?.pause()
            } else {
                source.d()
            }
            Unit
        }

        else -> {
            // A null throwable sets a null result, a CancellationException cancels the future, and
            // any other throwable fails it with that throwable.
            @Suppress("UNCHECKED_CAST")
            val sourceCompleter = target as CallbackToFutureAdapter.Completer<Any?>
            val throwable = p1 as Throwable?

            if (throwable != null) {
                if (throwable is CancellationException) {
                    sourceCompleter.setCancelled()
                } else {
                    sourceCompleter.setException(throwable)
                }
            } else {
                sourceCompleter.set(null)
            }
            Unit
        }


    }
}

/*
 * Completes fetch and shutdown callbacks, with the behaviour chosen by type at construction. Types
 * 0 and 1 store a fetched bitmap or text on the FrameQueue held in first. They then increase the
 * FrameLoader's completed counter under its lock and wake all waiters on that lock, so a thread
 * counting finished fetches can go on. Any other type treats the argument as a failure cause. It
 * passes that cause to the CallbackAdapter in first, closes the MessageQueue of the
 * AuthResultCallback in second, and fails the AnimationTracks still queued.
 */
package app.frames

import functions.ActionHandler
import datastore.AnimationTrack
import android.graphics.Bitmap
import android.graphics.Color
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda
import common.UnitValue
import app.receiver.AuthResultCallback
import app.render.CallbackAdapter
import channels.ClosedToken
import channels.MessageQueue

/**
 * first and second are cast differently for each type in invoke, so they must match the type given
 * here, or a ClassCastException is thrown.
 */
class FetchCallback  (val type: Int, val first: Any?, val second: Any?) :
    Lambda<Any>(1),
    ActionHandler
{
    override fun invoke(param: Any?): Any {
        when (type) {
            0 -> {
                val bt : Bitmap? = param as Bitmap?
                val fQ = first as FrameQueue
                val image: Bitmap
                // A null bitmap is replaced by a 16 by 16 fully transparent ARGB_8888 bitmap, so
                // the FrameQueue always receives a non-null image.
                if (bt == null) {
                    val msg = "fetch image ${fQ.id} bitmap return null"

                    image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
                    image.eraseColor(Color.TRANSPARENT)
                } else {
                    image = bt
                }
                fQ.setBitmap(image)
                val msg = "fetch image ${fQ.id} finish bitmap is ${bt?.hashCode()}"

                val loader = second as FrameLoader
                // The increment and notifyAll share one lock, so a waiter that checks completed
                // while holding the same lock cannot miss the wakeup.
                synchronized(loader.lock) {
                    loader.completed++
                    (loader.lock as java.lang.Object).notifyAll()
                }
                return UnitValue.INSTANCE
            }

            1 -> {
                val bt : String? = param as String?
                val fQ = first as FrameQueue
                // Null text is stored as an empty string, so a failed text fetch still counts as
                // completed.
                fQ.text = bt.orEmpty()
                val msg = "fetch text ${fQ.id} finish txt is $bt"

                val loader = second as FrameLoader
                synchronized(loader.lock) {
                    loader.completed++
                    (loader.lock as java.lang.Object).notifyAll()
                }
                return UnitValue.INSTANCE
            }

            else -> {
                val bt = UnitValue.INSTANCE
                val th = param as Throwable?
                ((first as CallbackAdapter).invoke(th))

                val authScopeValue = (second as AuthResultCallback).queue as MessageQueue
                // The queue is closed with the same cause before its remaining elements are
                // drained below.
                authScopeValue.close(th, false)

                var threw : Any? = null
                // Each AnimationTrack polled has its result failed, and the loop ends as soon as
                // poll yields null or a ClosedToken; threw only serves as the loop flag.
                do {
                    val value2: Any? = authScopeValue.poll()
                    val effectValue: Any? = if (value2 is ClosedToken) null else value2
                    if (effectValue != null) {
                        val effectValue2: AnimationTrack = effectValue as AnimationTrack
                        val suspendableEffect = effectValue2.result
                        var cause : Throwable? = th
                        // With a null cause, pending results fail with a CancellationException
                        // instead.
                        cause = cause ?: CancellationException("DataStore scope was cancelled before updateData could complete")
                        suspendableEffect.fail(cause)
                        threw = bt
                    } else {
                        threw = null
                    }
                } while (threw != null)
                return bt
            }
        }
    }
}

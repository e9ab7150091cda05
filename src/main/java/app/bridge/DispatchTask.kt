/*
 * Packs a kind code, two untyped objects and an int so that one Runnable class can carry many
 * different deferred calls. run switches on the kind, casts the objects to the types that kind
 * expects, and forwards them together with the int. The caller must pair each kind with matching
 * object types, because a mismatch makes run throw ClassCastException. Kinds 0 to 11 have their
 * own branch, and any other kind notifies a set of listener entries.
 */
package app.bridge

import activity.ActivityRegistry
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import browser.EngagementSignalsRelay
import cameracore.CaptureEvent
import cameraimpl.CaptureCallbackHolder
import com.example.flutter_pag_plugin.FlutterPagPlayer
import com.example.flutter_pag_plugin.FlutterPagPlugin
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.util.ListenerSet
import com.weldelix.zalrelin_cloud.rtc.GxCaptureDump
import com.weldelix.zalrelin_cloud.rtc.GxCaptureSwitcher
import com.weldelix.zalrelin_cloud.rtc.GxNoiseProcessor
import contract.ImmediateResult
import dispatch.ResultSink
import listeners.ListenerEntry
import listeners.ListenerEvent
import support.ResultRelay
import tokens.TokenSync
import java.util.concurrent.CopyOnWriteArraySet

class DispatchTask : Runnable {
    val kind: Int
    val first: Any?
    val second: Any?
    val arg: Int

    /**
     * Takes the int before the second object, while the next constructor takes it after; both
     * store the same four fields.
     */
    constructor(first: Any?, arg: Int, second: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.arg = arg
        this.second = second
    }

    constructor(first: Any?, event: Any?, arg: Int, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = event
        this.arg = arg
    }

    /**
     * Always sets kind 0, so run sends the event to the holder's dispatch.
     */
    constructor(first: CaptureCallbackHolder, callback: PermissionCallback, event: CaptureEvent, arg: Int) {
        kind = 0
        this.first = first
        this.second = event
        this.arg = arg
    }


    override fun run() {
        when (kind) {
            0 -> {
                val holder = first as CaptureCallbackHolder
                val envelope = second as CaptureEvent
                // The event is wrapped by PermissionCallback.wrap before dispatch, and arg is
                // passed through unchanged.
                holder.dispatch(PermissionCallback.wrap(envelope), arg)
            }
            1 -> {
                val context = first as Context
                val token = second as String
                // The running flag is read before submitting so that it can be cleared on every
                // path.
                val claimed = TokenSync.running
                try {
                    TokenSync.submit(context, token, arg)
                } catch (e: Throwable) {
                    try {
                        e.toString()
                    } catch (e1: Throwable) {
                        claimed.set(false)
                        throw e1
                    }
                }
                // The flag is cleared whether or not the submit failed.
                claimed.set(false)
            }
            2 -> {
                // Delivers the second object with arg to the relay's sink, which must be a
                // ResultSink for the cast to succeed.
                val continuation = (first as ResultRelay).sink as ResultSink
                continuation.deliver(arg, second)
            }
            3 -> {
                FlutterPagPlugin.e(
                    first as FlutterPagPlugin,
                    second as FlutterPagPlayer,
                    arg
                )
            }
            4 -> {
                DrmSessionEventListener.EventDispatcher.d(
                    first as DrmSessionEventListener.EventDispatcher,
                    second as DrmSessionEventListener,
                    arg
                )
            }
            5 -> {
                ListenerSet.a(
                    first as java.util.concurrent.CopyOnWriteArraySet<*>,
                    arg,
                    second as ListenerSet.Event<*>
                )
            }
            6 -> {
                GxCaptureDump.writeDump(
                    first as java.io.File,
                    second as java.io.File,
                    arg
                )
            }
            7 -> {
                GxCaptureSwitcher.applyAction(
                    first as GxCaptureSwitcher,
                    second as com.weldelix.zalrelin_cloud.rtc.OtherAppAudioPolicy.Action,
                    arg
                )
            }
            8 -> {
                @Suppress("UNCHECKED_CAST")
                GxNoiseProcessor.prepare(
                    first as Context,
                    arg,
                    second as (Any?) -> Unit
                )
            }
            9 -> {
                // Looks up the key for request code arg, and an unknown code drops the result.
                // With a registered callback, the result reaches it only if the key is still in
                // launchedKeys; the key is removed there, so a second delivery is ignored. Without
                // a callback, the result is kept in parsedPendingResults and any pendingResults
                // entry for the key is removed.
                val registry = first as ActivityRegistry
                val result = (second as ImmediateResult).value
                val key = registry.requestCodeToKey[arg]
                if (key != null) {
                    val launcher = registry.keyToCallback[key]?.callback
                    if (launcher != null) {
                        if (registry.launchedKeys.remove(key)) {
                            launcher.onResult(result)
                        }
                    } else {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults[key] = result
                    }
                }
                Unit
            }
            10 -> {
                val registry = first as ActivityRegistry
                val e = second as IntentSender.SendIntentException
                // Turns the send failure into a result Intent carrying the exception and
                // dispatches it for request code arg with result code 0.
                val serviceIntent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e)
                registry.dispatchResult(arg, 0, serviceIntent)
                Unit
            }
            11 -> {
                val listener = first as EngagementSignalsRelay
                listener.onGreatestScrollPercentageIncreased(arg, second as Bundle)
            }
            else -> {
                // Reached by every kind outside 0 to 11.
                @Suppress("UNCHECKED_CAST")
                var s = first as CopyOnWriteArraySet<ListenerEntry>
                var event = second as ListenerEvent
                // Released listeners are skipped entirely.
                for (entry in s) {
                    if (!entry.released) {
                        val key = arg
                        // An arg of -1 records no flag, but the listener is still invoked.
                        if (key != -1) {
                            entry.flags.add(key)
                        }
                        // Set on each invoked entry before its event runs.
                        entry.needsIterationFinished = true
                        event.invoke(entry.listener)
                    }
                }
                Unit
            }
        }
    }
}

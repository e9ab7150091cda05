/*
 * Packs nine small callbacks into one function object: kind picks the branch, target and argument
 * carry the captured state, and the invocation value is the caller's input, such as a completion
 * throwable, a use case or an outcome. Each branch casts target and argument to the types it
 * expects, so a callback built with a kind that does not match its state fails with
 * ClassCastException when invoked. Several branches finish one deferred or future from another, or
 * drop a finished item from a shared collection under that collection's lock. The secondary
 * constructor builds the run-once wrapper of kind 4.
 */
package app.bridge

import android.util.Log
import android.webkit.JsPromptResult

import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.android.gms.internal.play_billing.e0_2

import capture.CameraDetails
import config.ConfigPair
import dispatch.HandlerDispatcher
import session.SessionEntry
import session.SessionHandle
import usecase.UseCase
import webview.Outcome
import webview.PromptHandler

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class DispatchingCallback(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : (Any?) -> Any? {

    /**
     * Builds kind 4 from a flag and a delegate and ignores the name, so two wrappers sharing one
     * AtomicBoolean run their delegates at most once between them.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(b: AtomicBoolean, name: String, c: (Any?) -> Any?) :
        this(4, b, c)

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun invoke(value: Any?): Any? = when (kind) {
        // Batch completion: a non-null throwable fails every deferred in the list with it, null
        // completes them all, and only then is the batch removed from the pending set.
        0 -> {
            @Suppress("UNCHECKED_CAST")
            val deferreds = target as List<CompletableDeferred<Unit>>
            val pending = argument as PendingRequests
            val error = value as Throwable?
            if (error != null) {
                for (deferred in deferreds) {
                    deferred.completeExceptionally(error)
                }
            } else {
                for (deferred in deferreds) {
                    deferred.complete(Unit)
                }
            }
            // Removal takes pending.lock, so it is serialised with any other code that locks the
            // same object around requests.
            synchronized(pending.lock) {
                pending.requests.removeAll(deferreds)
            }
            Unit
        }
        1 -> {
            // The invocation value is ignored; the finished job is only removed from the registry
            // under its lock.
            val registry = target as JobRegistry
            val job = argument as Job
            synchronized(registry.lock) {
                registry.jobs.remove(job)
            }
            Unit
        }
        2 -> {
            (target as HandlerDispatcher).handler.removeCallbacks(argument as e0_2)
            Unit
        }
        3 -> {
            @Suppress("UNCHECKED_CAST")
            val configs = target as HashMap<UseCase, ConfigPair>
            val cameraDetails = argument as CameraDetails
            val useCase = value as UseCase
            // A use case with no entry in configs throws IllegalArgumentException here instead of
            // merging null configs.
            val pair = requireNotNull(configs[useCase])
            useCase.mergeConfigs(cameraDetails, pair.first, pair.second)
        }
        4 -> {
            // getAndSet lets exactly one call win even across threads: the first sees false and
            // runs the delegate, and every later call sees true and returns Unit.
            val alreadyCalled = (target as AtomicBoolean).getAndSet(true)
            @Suppress("UNCHECKED_CAST")
            val delegate = argument as (Any?) -> Any?
            if (alreadyCalled) Unit else delegate(value) as Unit
        }
        5 -> {
            val handler = target as PromptHandler
            val result = argument as JsPromptResult
            val outcome = value as Outcome
            // A failed outcome cancels the prompt, and a successful one confirms it with the
            // string value, so each path answers the prompt once; a null value also cancels.
            if (outcome.isFailure) {
                // On failure the error is logged and the prompt is cancelled.
                val logger = handler.api.logger
                val error = outcome.error!!
                logger.javaClass
                error.message
                Log.getStackTraceString(error)
                Log.e("DispatchingCallback", "Prompt handler error: " + error.message, error)
                result.cancel()
            } else {
                val text = outcome.value as String?
                if (text != null) {
                    result.confirm(text)
                } else {
                    result.cancel()
                }
            }
            null
        }
        6 -> {
            @Suppress("UNCHECKED_CAST")
            val source = target as Deferred<Any?>
            @Suppress("UNCHECKED_CAST")
            val destination = argument as CompletableDeferred<Any?>
            // Forwards source's completion into destination: a CancellationException cancels it
            // and any other throwable completes it exceptionally. getCompleted throws if source
            // has not finished, so this branch must only run as source's completion handler.
            val thrown = value as Throwable?
            if (thrown != null) {
                if (thrown is CancellationException) {
                    destination.cancel(thrown)
                } else {
                    destination.completeExceptionally(thrown)
                }
            } else {
                destination.complete(source.getCompleted())
            }
            Unit
        }
        7 -> {
            @Suppress("UNCHECKED_CAST")
            val completer = target as CallbackToFutureAdapter.Completer<Any?>
            val deferred = argument as Deferred<*>
            // This branch uses the same mapping onto a future completer: cancellation cancels the
            // future, other throwables fail it, and null sets the deferred's completed value.
            val thrown = value as Throwable?
            if (thrown != null) {
                if (thrown is CancellationException) {
                    completer.setCancelled()
                } else {
                    completer.setException(thrown)
                }
            } else {
                completer.set(deferred.getCompleted())
            }
            Unit
        }
        else -> {
            (target as SessionHandle).registry.release(argument as SessionEntry)
            Unit
        }
    }
}

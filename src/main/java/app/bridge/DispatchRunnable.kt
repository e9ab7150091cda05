/*
 * Holds three untyped values and an integer kind, and runs one of many unrelated deferred jobs
 * when executed, such as camera, audio, GL, streaming, auth and scheduling work. The kind alone
 * picks the branch, and each branch casts the three values to the types it expects. A caller must
 * pair a kind with values of matching types, or the cast fails with ClassCastException when the
 * task runs. The secondary constructors fix the kind for some argument shapes and drop arguments
 * that the branches never read. Some branches chain or signal other threads: kind 11 posts a kind
 * 12 task to the plugin's main handler, and kinds 5 and 7 count down latches that another thread
 * waits on.
 */
package app.bridge

import android.content.Context
import android.graphics.Rect
import android.media.AudioTrack
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.CallbackToFutureAdapter
import audio.ReleaseListener
import auth.AuthHolder
import callbacks.CameraSetting
import callbacks.CaptureCallbackHolder
import callbacks.PermissionCallback
import camera.CameraCallbacks
import app.marker.Marker
import capture.CameraCallbacksB
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import com.facebook.appevents.iap.InAppPurchaseAutoLogger
import com.facebook.appevents.iap.InAppPurchaseUtils
import com.mivono.user.gc_streaming.MainActivity
import com.google.android.gms.internal.mlkit_vision_face_bundled.g7_2
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseUser
import config.CaptureSettings
import app.render.ApplySuccess
import app.render.GlUtil
import app.render.FaceLandmarkDetector
import app.render.LookRepository
import app.render.EncoderThread
import app.render.TaskSlot
import app.render.TrackingTask
import events.EventRequest
import events.JobSpec
import app.exec.SerialExecutor
import geometry.TriangleHit
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger
import kotlin.jvm.internal.Ref
import app.audio.MediaPlugin
import metrics.ScheduleHint
import tracking.CollectorOwner
import playback.FrameCallback
import app.effects.CallException
import app.effects.FaceEffectsPlugin
import app.effects.FaceExposureController
import plugin.ReplyTask
import pool.PoolState
import request.CaptureRequest2
import results.FailureResult
import scheduling.Scheduler
import app.effects.Session
import shared.QueueEntry
import shared.SchedulerTask
import streaming.StreamOwner
import streaming.StreamRequest
import streaming.StreamState
import streaming.StreamWriter
import tracking.QueueTracker

/** Runs one of several deferred tasks, chosen by [kind], on the three captured values. */
class DispatchRunnable(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Runnable {

    /**
     * Stores holder, session and payload and keeps the caller's kind. The converter is not stored,
     * because kinds 0 and 1 call SessionConverter.convert statically on the session each time they
     * run.
     */
    constructor(holder: CaptureCallbackHolder?, converter: SessionConverter?, session: Session?, payload: Any?, kind: Int) :
        this(holder, session, payload, kind)

    /**
     * Always builds kind 19, passing the job as the third value. The hint is discarded, so the
     * kind 19 branch only ever sees the scheduler, the request and the job.
     */
    constructor(scheduler: Scheduler?, request: EventRequest?, hint: ScheduleHint?, job: JobSpec?) :
        this(scheduler, request, job, 19)

    /**
     * Always builds kind 23, whose branch applies the settings through callbacks.delegate and then
     * resolves the completer.
     */
    constructor(callbacks: CameraCallbacks?, settings: CaptureSettings?, completer: CallbackToFutureAdapter.Completer<Any?>?) :
        this(callbacks, settings, completer, 23)

    /**
     * Has the same shape as the CameraCallbacks constructor but for CameraCallbacksB, and always
     * builds kind 27.
     */
    constructor(callbacks: CameraCallbacksB?, settings: CaptureSettings?, completer: CallbackToFutureAdapter.Completer<Any?>?) :
        this(callbacks, settings, completer, 27)

    /**
     * Each branch runs on whatever thread executes this Runnable, unless it posts further work
     * itself. A value whose type doesn't match the cast for its kind throws ClassCastException at
     * that cast.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val holder = first as CaptureCallbackHolder
                val session = second as Session
                val request = third as CaptureRequest2
                holder.dispatchRequest(SessionConverter.convert(session), request); return
            }
            1 -> {
                val holder = first as CaptureCallbackHolder
                val session = second as Session
                val hit = third as TriangleHit
                holder.dispatchHit(SessionConverter.convert(session), hit); return
            }
            2 -> {
                val owner = first as CollectorOwner
                val builder = second as ImmutableList.Builder<*>
                // This value may be null here. It is only dereferenced below when the built list
                // is non-empty, and there the !! requires it to be present.
                val readingEntry = third as QueueEntry?
                val collector = owner.collector
                val entries = builder.build()
                val tracker = collector.queueTracker
                val source = collector.playbackSource
                tracker.queue = ImmutableList.copyOf(entries)
                // firstEntry and readingEntry are replaced only for a non-empty list, so an empty
                // queue leaves their previous values in place.
                if (!entries.isEmpty()) {
                    tracker.firstEntry = entries[0] as QueueEntry
                    tracker.readingEntry = readingEntry!!
                }
                // The current entry is resolved only when none is set, so an existing current
                // entry survives a queue change. When resolution does happen, it uses the queue,
                // firstEntry and period just written above.
                if (tracker.currentEntry as QueueEntry? == null) {
                    tracker.currentEntry = QueueTracker.resolveCurrent(
                        source,
                        tracker.queue,
                        tracker.firstEntry,
                        tracker.period
                    )
                }
                // The timeline is read after the queue fields are assigned, so tracker.update
                // works against the new queue state.
                val timeline = source.currentTimeline()
                tracker.update(timeline)
            }
            3 -> {
                val plugin = first as MediaPlugin
                val method = second as String
                val arguments = third
                // The call is skipped entirely when the plugin has no channel.
                if (plugin.channel != null) plugin.channel?.invokeMethod(method, arguments)
            }
            4 -> {
                val track = first as AudioTrack
                val handler = second as Handler
                val callback = third as ReleaseListener
                // The track is flushed and then released. The finally block still posts the
                // callback and decrements the pool count if either call throws.
                try {
                    track.flush()
                    track.release()
                } finally {
                    // The callback is posted only while the handler's looper thread is alive;
                    // otherwise it is skipped.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(FrameCallback(callback, 5))
                    }
                    // PoolState.count acts as a shared reference count guarded by PoolState.lock.
                    // Only the decrement that reaches zero shuts the executor down and nulls it.
                    // For example, with two releases pending, the count goes 2 to 1 and keeps the
                    // executor, then 1 to 0 and shuts it down.
                    synchronized(PoolState.lock) {
                        PoolState.count--
                        if (PoolState.count == 0) {
                            PoolState.executor!!.shutdown()
                            PoolState.executor = null
                        }
                    }
                }
            }
            5 -> {
                // A waiting thread gets the action's result through holder.element. countDown sits
                // in finally, so the waiter wakes even if the action throws. In that case element
                // keeps its earlier value and the exception propagates on this thread.
                val holder = first as Ref.ObjectRef<Any?>
                val action = second as () -> Any?
                val done = third as CountDownLatch
                try {
                    holder.element = action.invoke()
                } finally {
                    done.countDown()
                }
            }
            6 -> {
                val task = first as TrackingTask
                val detector = second as FaceLandmarkDetector?
                val slot = third as TaskSlot
                // The slot's busy flag is cleared in finally, so it never stays set after invoke
                // throws.
                val busy = slot.busy
                try {
                    task.invoke(detector)
                } finally {
                    busy.set(false)
                }
            }
            7 -> {
                val initialized = first as AtomicBoolean
                val enc = second as EncoderThread
                val latch = third as CountDownLatch
                // EGL setup runs in a fixed order: display, initialize, config, shared context,
                // window surface on enc.surface, then make current. Each failure sets initialized
                // to false and counts the latch down before returning, so the waiting thread
                // always wakes and can read the flag.
                val assetLoader = enc.assetLoader
                enc.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                // eglInitialize writes the major version into index 0 and the minor version into
                // index 1.
                val version = IntArray(2)
                EGL14.eglInitialize(enc.display, version, 0, version, 1)
                val configs = arrayOfNulls<EGLConfig>(1)
                val count = IntArray(1)
                // The attribute list asks for 8-bit red, green and blue with no alpha, ES3
                // rendering and a recordable surface. At most one config is returned, and count[0]
                // reports how many matched, either 0 or 1.
                EGL14.eglChooseConfig(enc.display, intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 0, EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE), 0, configs, 0, 1, count, 0)
                if (count[0] < 1) {
                    initialized.set(false)
                    latch.countDown()
                    return
                }
                val cfg = configs[0]
                // The context is created at client version 3 and shares objects with
                // enc.sharedContext, so objects created in that context can be used here.
                enc.context = EGL14.eglCreateContext(enc.display, cfg, enc.sharedContext, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
                if (enc.context == null || enc.context == EGL14.EGL_NO_CONTEXT) {
                    // eglGetError is called for its side effect of reading and resetting the EGL
                    // error state; the returned code is not kept.
                    EGL14.eglGetError()
                    initialized.set(false)
                    latch.countDown()
                    return
                }
                enc.eglSurface = EGL14.eglCreateWindowSurface(enc.display, cfg, enc.surface, intArrayOf(EGL14.EGL_NONE), 0)
                if (enc.eglSurface == EGL14.EGL_NO_SURFACE) {
                    EGL14.eglGetError()
                    initialized.set(false)
                    latch.countDown()
                    return
                }
                if (!EGL14.eglMakeCurrent(enc.display, enc.eglSurface, enc.eglSurface, enc.context)) {
                    EGL14.eglGetError()
                    initialized.set(false)
                    latch.countDown()
                    return
                }
                // The shader sources and program are set up only after eglMakeCurrent succeeds,
                // because the GL calls here need this context to be current on the thread.
                val vSrc = (assetLoader as (String) -> Any?).invoke("shaders/vertex.glsl") as String
                val fSrc = assetLoader.invoke("output_blit_frag.glsl") as String
                val program = GlUtil.linkProgram(vSrc, fSrc)
                enc.program = program
                // The attribute and uniform locations are cached on enc for later draws. Each
                // lookup returns -1 when the name is not active in the linked program.
                enc.positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
                enc.texCoordLocation = GLES20.glGetAttribLocation(enc.program, "aTexCoord")
                enc.samplerLocation = GLES20.glGetUniformLocation(enc.program, "uTex")
                enc.uvScaleLocation = GLES20.glGetUniformLocation(enc.program, "uUvScale")
                enc.uvOffsetLocation = GLES20.glGetUniformLocation(enc.program, "uUvOffset")
                enc.flipLocation = GLES20.glGetUniformLocation(enc.program, "uFlipX")
                enc.vertexBuffer = GlUtil.createFullscreenQuadBuffer()
                // The flag is set before countDown, so a thread returning from await on this latch
                // sees true.
                initialized.set(true)
                latch.countDown()
            }
            8 -> {
                val controller = first as FaceExposureController
                val future = second as ListenableFuture<*>
                val reporter = third as (String) -> Unit
                try {
                    // future.get blocks until the camera provider is available. A failure from the
                    // get or from bindCamera is reported through the reporter with the "E_CAMERA:
                    // " prefix and is not rethrown.
                    controller.cameraProvider = future.get() as ProcessCameraProvider?
                    controller.bindCamera()
                } catch (t: Throwable) {
                    reporter.invoke("E_CAMERA: " + t.message)
                }
            }
            9 -> {
                val plugin = first as FaceEffectsPlugin
                val future = second as Future<*>
                val result = third as MethodChannel.Result
                val data: Any? = try {
                    future.get() != null
                } catch (t: Throwable) {
                    g7_2.a(t)
                }
                // A FailureResult is reported as false.
                val then = if (data is FailureResult) false else data
                val normalized = (then as Boolean)
                // The reply is posted through plugin.mainHandler, so the Result is answered on
                // that handler's thread rather than the one running this branch.
                plugin.mainHandler.post(ReplyTask(result, normalized, 0))
            }
            10 -> {
                val value = first as () -> Any?
                val plugin = second as FaceEffectsPlugin
                val result = third as MethodChannel.Result
                try {
                    // The value is computed on this thread and posted back for the reply. A
                    // CallException and any other Throwable are answered with different MediaTask
                    // kinds, 23 and 24. The CallException catch must stay first, or the Throwable
                    // catch would take it.
                    val then = value.invoke()
                    plugin.mainHandler.post(ReplyTask(result, then, 0))
                } catch (e: CallException) {
                    plugin.mainHandler.post(MediaTask(23, result, e))
                } catch (t: Throwable) {
                    plugin.mainHandler.post(MediaTask(24, result, t))
                }
            }
            11 -> {
                val plugin = first as FaceEffectsPlugin
                val key = second as String
                val target = third as Session
                // The look is loaded on this thread. Only an ApplySuccess leads to a follow-up;
                // any other outcome is dropped without a reply.
                val outcome = LookRepository.loadLook(plugin.appContext, key)
                val success = if (outcome is ApplySuccess) outcome else null
                if (success != null) {
                    // The kind 12 task carries the same plugin and session, so applying the look
                    // happens on the main handler's thread.
                    plugin.mainHandler.post(DispatchRunnable(plugin, target, success, 12))
                }
            }
            12 -> {
                val plugin = first as FaceEffectsPlugin
                val target = second as Session
                val success = third as ApplySuccess
                // When posted from kind 11, this runs on plugin.mainHandler's thread.
                plugin.applyLook(target, success.look)
            }
            13 -> {
                val owner = first as StreamOwner
                val id = second as String
                val request = third as StreamRequest
                val outerState = owner.session.state as StreamState
                val sink = outerState.sink
                // The session id is recorded on the stream state before the sink is started.
                outerState.sessionId = id
                val callback = request.interleavedBinaryDataListener
                // The listener registration, keyed by request.localPort, and the interleaved flag
                // happen only when a listener is given, and both come before sink.start().
                if (callback != null) {
                    val channel = sink.channel
                    val portNumber = request.localPort
                    val dispatcher = channel.dispatcher
                    dispatcher.listeners.put(portNumber, callback)
                    sink.interleaved = true
                }
                sink.start()
            }
            14 -> {
                val writer = first as StreamWriter
                val bytes = second as ByteArray
                try {
                    writer.output.write(bytes)
                } catch (e: Exception) {
                }
            }

            15 -> {
                MainActivity.answerCall(first as String?, second as MethodChannel.Result?, third as String?)
            }
            16 -> {
                MainActivity.checkPermissions(first as MainActivity?, second as List<*>?, third as MethodChannel.Result?)
            }
            17 -> {
                val throwable = first as Throwable?
                val callback = second as PermissionCallback
                val result = third as List<*>?
                if (throwable != null) {
                    callback.listener.onError(throwable)
                } else {
                    callback.listener.onResult(result)
                }
            }
            18 -> {
                val list = first as ArrayList<*>
                val holder = second as androidx.lifecycle.D_2
                val key = third as String?
                try {
                    // The list is searched linearly by id and the first match wins, so later
                    // settings with the same id are never used. When no setting matches, or the
                    // match has no observable, nothing happens.
                    var match: CameraSetting? = null
                    for (item in list) {
                        if ((item as CameraSetting).id() == key) {
                            match = item
                            break
                        }
                    }
                    if (match != null) {
                        val liveData = match.observable()
                        if (liveData != null) {
                            liveData.j(holder)
                            return
                        }
                        return
                    }
                } catch (e: IllegalArgumentException) {
                }
            }
            19 -> {
                val scheduler = first as Scheduler
                val message = second as EventRequest
                val sendJob = third as JobSpec
                val logger: Logger = Scheduler.logger
                try {
                    // The backend factory is looked up by the message's backend name. An
                    // unregistered name only logs a warning, and the event is dropped.
                    val factory = scheduler.backendRegistry.lookup(message.backendName())
                    if (factory == null) {
                        val msg = "Transport backend '" + message.backendName() + "' is not registered"
                        logger.warning(msg)
                    } else {
                        val backend = factory.decorate(sendJob)
                        val executor = scheduler.workExecutor
                        // The send is queued as a SchedulerTask of kind 3 on
                        // scheduler.workExecutor. Any exception here, including a failed cast of
                        // the executor, is caught and only logged.
                        val toSend = SchedulerTask(scheduler, message, backend, 3)
                        (executor as SerialExecutor).execute(toSend)
                    }
                } catch (e: Exception) {
                    val msg = "Error scheduling event " + e.message
                    logger.warning(msg)
                }
            }
            20 -> {
                val container = first as ViewGroup
                val view = second as View
                val groupable = third as androidx.fragment.app.e_2
                container.endViewTransition(view)
                val coord = groupable.c.a
                coord.c(groupable)
            }
            21 -> {
                val prev = first as androidx.fragment.app.D0_2
                val next = second as androidx.fragment.app.D0_2
                val transition = third as androidx.fragment.app.l
                androidx.fragment.app.r0_2.a(prev.c, next.c, transition.o, transition.n)
            }

            22 -> {
                val impl = first as androidx.fragment.app.y0_2
                val view = second as View
                val rect = third as Rect
                androidx.fragment.app.y0_2.g(view, rect)
            }
            23 -> {
                val callbacks = first as CameraCallbacks
                val settings = second as CaptureSettings
                val completer = third as CallbackToFutureAdapter.Completer<Any?>
                try {
                    // The completer is resolved exactly once on this path: null on success, or the
                    // exception when applyConfig throws a RuntimeException. Anything else
                    // propagates out of run and leaves the completer unresolved.
                    callbacks.delegate.applyConfig(settings)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            24 -> {
                val callbacks = first as CameraCallbacks
                val whenReady = second as Runnable
                val otherwise = third as Runnable
                // Exactly one of the two runnables runs, synchronously on this thread, chosen by
                // the value of ready at this moment.
                if (callbacks.ready) whenReady.run() else otherwise.run()
            }

            25 -> {
                (first as EntryProcessor).process(second as Marker, third as Map.Entry<*, *>)
            }
            26 -> {
                val holder = first as AuthHolder
                val reply = second as io.flutter.plugins.firebase.auth.n_2
                val forceRefresh = third as Boolean?
                val user: FirebaseUser? = io.flutter.plugins.firebase.auth.c_2.b(holder)
                // With no signed-in user, the reply gets the error value from b_2.b() and no token
                // is requested.
                if (user == null) {
                    reply.a(io.flutter.plugins.firebase.auth.b_2.b())
                } else {
                    try {
                        val token: GeneratedAndroidFirebaseAuth.b_2 =
                            io.flutter.plugins.firebase.auth.A_2.h(Tasks.await(user.getIdToken(forceRefresh!!)))
                        val values = reply.a
                        // The converted token is inserted at index 0 of reply.a, and that list is
                        // then sent through reply.b.reply.
                        values.add(0, token)
                        reply.b.reply(values)
                    } catch (e: Exception) {
                        reply.a(io.flutter.plugins.firebase.auth.b_2.c(e))
                    }
                }
            }
            27 -> {
                val callbacks = first as CameraCallbacksB
                val settings = second as CaptureSettings
                val completer = third as CallbackToFutureAdapter.Completer<Any?>
                try {
                    // This is the same single-resolution rule as kind 23, applied through
                    // CameraCallbacksB's delegate.
                    callbacks.delegate.applyConfig(settings)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            28 -> {
                val callbacks = first as CameraCallbacksB
                val whenReady = second as Runnable
                val otherwise = third as Runnable
                // Exactly one runnable runs synchronously, chosen by CameraCallbacksB's ready flag
                // at the time of the check.
                if (callbacks.ready) whenReady.run() else otherwise.run()
            }
            else -> {
                // Any kind outside 0 to 28, including negative values, lands here and passes the
                // three values, cast to nullable types, to the in-app purchase auto logger.
                InAppPurchaseAutoLogger.a(first as Ref.ObjectRef<*>?, second as InAppPurchaseUtils.BillingClientVersion?, third as Context?)
            }
        }
    }
}

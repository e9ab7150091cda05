/*
 * Bundles thirty small jobs into one Runnable that can be posted to handlers and executors: kind
 * chooses the branch, and target and payload are cast to what that branch needs. The branches
 * cover camera and surface cleanup, applying a player's playback state, metrics reporting, an
 * audio read loop that posts kind 13 tasks to the main looper, audio routing that hops to a
 * handler as kind 17, method-channel replies, and EGL setup and teardown that count down a latch
 * for a waiting thread. A task built with a mismatched kind and state throws ClassCastException
 * when run.
 */
package app.bridge

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.CameraCaptureSession
import android.media.AudioDeviceInfo
import android.media.AudioRouting
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View

import androidx.media3.exoplayer.hls.playlist.a_2

import com.facebook.appevents.aam.MetadataViewObserver
import com.google.android.gms.internal.auth.c0_2
import com.google.common.base.Preconditions

import analytics.AnalyticsEvent
import analytics.LookCallback
import analytics.MetricsListener
import app.audio.Encoder
import app.audio.MediaPlugin
import app.audio.RecorderState
import app.detection.MultiAdapter
import app.effects.CallException
import app.effects.FaceEffectsPlugin
import app.effects.pack.PackStatus
import app.render.ApplySuccess
import app.render.EncoderThread
import zalrelin.webrtc.CameraFrameCapturer
import audio.AudioCapabilities
import app.receiver.AudioSinkHolder
import audio.AudioSinkImpl
import audio.RoutingListener
import camera.RequestInfo
import camera.RequestListener
import camera2.CaptureCallbackAdapter
import font.FontRequestCallback
import hls.HlsMediaSourceHolder
import hls.PlaylistLoader
import hls.PlaylistVariant
import player.AudioTrackConfig
import player.DecoderCounters
import player.MediaSourceHolder
import player.PlaybackInfoUpdate
import player.PlaybackState
import player.PlayerImpl
import player.PlaylistTimeline
import source.MediaPeriodId
import tasks.Producer
import tasks.TaskOutcome
import tasks.TaskQueue
import tasks.TaskRunner

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

import org.webrtc.YuvConverter

/** Runs one of several small tasks, selected by [kind], on [target] with [payload]. */
class MediaTask(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val holder = target as CaptureCallbackAdapter
                val session = payload as CameraCaptureSession
                // Reports the aborted sequence through the adapter's callback, passing -1 as the
                // sequence id.
                holder.captureCallback.onCaptureSequenceAborted(session, -1)
            }
            1 -> (target as RequestListener).onAborted(payload as RequestInfo)
            2 -> {
                val surface = target as Surface
                val texture = payload as SurfaceTexture
                // Releases the Surface first and then its SurfaceTexture; neither can be used
                // afterwards.
                surface.release()
                texture.release()
            }
            3 -> {
                val dispatcher = target as MarkedExecutor
                val task = payload as Runnable
                // The marker is set around the task and removed in finally, so it is cleared even
                // when the task throws.
                val marker = dispatcher.insideTask
                marker.set(true)
                try {
                    task.run()
                } finally {
                    marker.remove()
                }
            }
            4 -> {
                val player = target as PlayerImpl
                val update = payload as PlaybackInfoUpdate
                // Acknowledgements from this update are subtracted first. For example, with 3
                // pending and an update acking 2, one stays pending and the new playback info is
                // not applied yet.
                player.pendingOperationAcks -= update.operationAcks
                val pendingOps = player.pendingOperationAcks
                // A discontinuity recorded here survives later updates until an update that brings
                // pending acks to zero consumes it.
                if (update.hasPendingDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.pendingDiscontinuity = true
                }
                // The new state is applied only once every pending operation is acknowledged.
                if (pendingOps == 0) {
                    val timeline = (update.playbackInfo as PlaybackState).timeline
                    // Going from a non-empty timeline to an empty one resets the masking window to
                    // index -1 at 0 ms.
                    if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingWindowIndex = -1
                        player.maskingWindowPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        // Each child timeline goes to the media source holder at the same index.
                        // checkState throws IllegalStateException if the two counts differ.
                        val groups = (timeline as PlaylistTimeline).timelines.asList()
                        Preconditions.checkState(groups.size == player.mediaSourceHolders.size)
                        for (index in groups.indices) {
                            (player.mediaSourceHolders[index] as MediaSourceHolder).timeline = groups[index]
                        }
                    }
                    var positionDiscontinuity = false
                    var maskingIndex = -1
                    // These defaults are passed on unchanged when no position discontinuity is
                    // found.
                    var discontinuityPositionUs = -9223372036854775807L
                    if (player.pendingDiscontinuity) {
                        val bothTimelinesEmpty = update.playbackInfo.timeline.isEmpty() &&
                            player.playbackInfo.timeline.isEmpty()
                        val samePeriod =
                            update.playbackInfo.periodId == player.playbackInfo.periodId
                        val samePosition = update.playbackInfo.discontinuityStartPositionUs ==
                            player.playbackInfo.positionUs
                        // A discontinuity is reported unless both timelines are empty, or unless
                        // the update starts in the same period at the current position. For
                        // example, the same period with a start of 5000 us against a current 5000
                        // us is skipped.
                        if (!(bothTimelinesEmpty || samePeriod && samePosition)) {
                            maskingIndex = player.currentMediaItemIndex()
                            // For a non-ad period in a non-empty timeline, the start is shifted
                            // into window time by adding the period's offset in its window.
                            // getPeriodByUid fills player.period with that offset. Otherwise the
                            // raw start position is used.
                            discontinuityPositionUs = if (!timeline.isEmpty() &&
                                !update.playbackInfo.periodId.isAd()
                            ) {
                                val state = update.playbackInfo
                                val periodId = state.periodId
                                val previousStartPositionUs = state.discontinuityStartPositionUs
                                val previousPeriodUid = periodId.periodUid
                                val period = player.period
                                timeline.getPeriodByUid(previousPeriodUid, period)
                                previousStartPositionUs + period.positionInWindowUs
                            } else {
                                update.playbackInfo.discontinuityStartPositionUs
                            }
                            positionDiscontinuity = true
                        }
                    }
                    // The pending flag is cleared before the update is applied, so the next
                    // applied update starts without it.
                    player.pendingDiscontinuity = false
                    player.updatePlaybackInfo(
                        update.playbackInfo,
                        1,
                        positionDiscontinuity,
                        player.pendingDiscontinuityReason,
                        discontinuityPositionUs,
                        maskingIndex,
                        false
                    )
                }
            }
            5 -> (target as FontRequestCallback).deliver(payload as Typeface?)
            // Kinds 6 to 10 each forward one metrics event to the listener's playback session.
            6 -> (target as MetricsListener).playbackSession.reportTrackChangeEvent(payload as TrackChangeEvent)
            7 -> (target as MetricsListener).playbackSession.reportNetworkEvent(payload as NetworkEvent)
            8 -> (target as MetricsListener).playbackSession.reportPlaybackErrorEvent(payload as PlaybackErrorEvent)
            9 -> (target as MetricsListener).playbackSession.reportPlaybackMetrics(payload as PlaybackMetrics)
            10 -> (target as MetricsListener).playbackSession.reportPlaybackStateEvent(payload as PlaybackStateEvent)
            11 -> MetadataViewObserver.a(target as View, payload as MetadataViewObserver)
            12 -> {
                val plugin = target as MediaPlugin
                val buffer = payload as ByteArray
                // Reads PCM until the recorder leaves both the Recording and Paused states. The
                // return ends run() itself, so this task holds its thread for the whole recording.
                while (true) {
                    val state = plugin.state
                    if (state != RecorderState.Recording && state != RecorderState.Paused) {
                        return
                    }
                    // While paused the loop keeps polling until recording resumes or stops.
                    if (state != RecorderState.Recording) continue

                    // A null recorder or an empty read yields no chunk, and the loop tries again.
                    val bytesRead = plugin.recorder?.read(buffer, 0, buffer.size) ?: 0
                    if (bytesRead <= 0) continue

                    // The chunk is a fresh copy of only the bytes read, so the buffer can be
                    // refilled while the chunk is queued or posted.
                    val chunk = buffer.copyOf(bytesRead)

                    val currentEncoder = plugin.outputFormat
                    // WAV output is written straight to an open writer and counted. Any other
                    // format needs plugin.encoder set: the chunk is queued under the queue's lock
                    // and drained only once the track index is 0 or more.
                    if (currentEncoder != null && currentEncoder == Encoder.WAV) {
                        val writer = plugin.wavWriter
                        if (writer != null && writer.isOpen) {
                            writer.outputStream.write(chunk)
                            writer.bytesWritten += chunk.size.toLong()
                        }
                    } else {
                        val encoder = plugin.encoder!!
                        synchronized(encoder.pendingChunks) {
                            encoder.pendingChunks.add(chunk)
                        }
                        if (encoder.trackIndex >= 0) {
                            encoder.drain()
                        }
                    }

                    // 16-bit little-endian PCM samples.
                    var amplitudeSum = 0.0
                    var sampleCount = 0
                    // An odd trailing byte is dropped; for example, 7 bytes read gives samples at
                    // offsets 0, 2 and 4. The high byte is sign-extended, so each sample falls in
                    // the Short range.
                    for (index in 0 until (if (bytesRead % 2 == 0) bytesRead else bytesRead - 1) step 2) {
                        val sample = ((chunk[index].toInt() and 0xFF) or (chunk[index + 1].toInt() shl 8)).toDouble()
                        amplitudeSum += sample * sample
                        sampleCount++
                    }

                    // The root mean square of the samples is divided by Short.MAX_VALUE, so
                    // full-scale input gives about 1.0.
                    val normalizedRms = Math.sqrt(amplitudeSum / sampleCount) / Short.MAX_VALUE.toDouble()
                    plugin.recordedBytes += bytesRead.toLong()
                    // Counts two bytes per sample at the source rate: 88200 bytes at 44100 Hz, the
                    // rate used when no source is set, gives 1000 ms.
                    val recordedDuration =
                        ((plugin.recordedBytes.toDouble() / 2.0 / (plugin.source?.sampleRate ?: 44100)) * 1000.0).toLong()
                    // Level, chunk and duration go to the main looper as a kind 13 task, which
                    // sends them over the plugin's channel.
                    Handler(Looper.getMainLooper()).post(
                        MediaTask(
                            13,
                            plugin,
                            hashMapOf(
                                "normalisedRms" to normalizedRms,
                                "bytes" to chunk,
                                "recordedDuration" to recordedDuration,
                            )
                        )
                    )
                }
            }
            13 -> {
                val plugin = target as MediaPlugin
                // Does nothing when the channel is null.
                plugin.channel?.invokeMethod("onAudioChunk", payload as HashMap<*, *>)
            }
            14 -> {
                val holder = target as AudioSinkHolder
                synchronized(payload as DecoderCounters) {}
                val collector = holder.listener.player.analyticsCollector
                collector.sendEvent(
                    collector.eventTime(collector.periodTracker.readingPeriod as MediaPeriodId),
                    1013,
                    AnalyticsEvent(6)
                )
            }
            15 -> {
                val holder = target as AudioSinkHolder
                val session = payload as AudioTrackConfig
                c0_2.updateValues(holder.listener.player.listeners, session)
            }
            16 -> {
                val holder = target as RoutingListener
                // Only a non-null routed device is forwarded, and it is handled on the holder's
                // handler as kind 17.
                val device = (payload as AudioRouting).routedDevice
                if (device != null) {
                    (holder.handler as Handler).post(MediaTask(17, holder, device))
                }
            }
            17 -> {
                val holder = target as RoutingListener
                val device = payload as AudioDeviceInfo
                // Capabilities are recomputed only when a callback is set and the device differs
                // from the one last recorded. Repeated routing notices for the same device change
                // nothing.
                if (holder.callback != null) {
                    val receiver = ((holder.owner as MultiAdapter).target as AudioSinkImpl).capabilitiesReceiver
                    if (receiver != null && !device.equals(receiver.routedDevice)) {
                        receiver.routedDevice = device
                        receiver.onCapabilitiesChanged(
                            AudioCapabilities.forDevice(receiver.context, receiver.audioAttributes, device)
                        )
                    }
                }
            }
            18 -> {
                val holder = target as LookCallback
                val values = payload as LinkedHashMap<*, *>
                val plugin = holder.plugin as FaceEffectsPlugin
                val result = holder.result as MethodChannel.Result
                // The values map is passed through unchanged and answered on the plugin's main
                // handler via kind 25.
                plugin.mainHandler.post(MediaTask(25, result, values))
            }
            19 -> {
                val holder = target as EncoderThread
                val latch = payload as CountDownLatch
                val program = holder.program
                // Teardown skips handles that were never created, that is zero ids or the EGL
                // no-object constants. The context is unbound before the surface and context are
                // destroyed.
                if (program != 0) {
                    GLES20.glDeleteProgram(program)
                }
                val vertexBuffer = holder.vertexBuffer
                if (vertexBuffer != 0) {
                    GLES20.glDeleteBuffers(1, intArrayOf(vertexBuffer), 0)
                }
                if (holder.display != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(
                        holder.display,
                        EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT
                    )
                    if (holder.eglSurface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(holder.display, holder.eglSurface)
                    }
                    if (holder.context != EGL14.EGL_NO_CONTEXT) {
                        EGL14.eglDestroyContext(holder.display, holder.context)
                    }
                }
                // The latch is counted down after cleanup, so a thread waiting on it resumes only
                // once teardown has run.
                latch.countDown()
            }
            20 -> {
                val runner = target as TaskRunner
                val outcome = payload as TaskOutcome
                // The outcome's completion runs first, then the outcome is stored, then the finish
                // callback runs, so that callback can read runner.outcome.
                outcome.onComplete.run()
                runner.outcome = outcome
                runner.finishCallback.run()
            }
            21 -> {
                val queue = target as TaskQueue
                val task = payload as TaskRunner
                synchronized(queue) {
                    // This snapshot of completed tasks is taken before this task is added. Each of
                    // them is notified again after the finished task, all while holding the
                    // queue's monitor.
                    val previousQueue = HashSet(queue.completed)
                    queue.active.remove(task)
                    queue.completed.add(task)
                    val outcome = task.outcome
                    val producer = outcome?.source
                    // The request-id entry is removed unless the outcome's producer is persistent;
                    // a missing outcome or producer counts as not persistent.
                    if (outcome == null || producer == null || !(producer.target as Producer).isPersistent()) {
                        if (task.outcome?.requestId() != null) {
                            queue.byRequestId.remove(task.outcome?.requestId())
                        }
                    }
                    queue.notifyFinished(task)
                    for (queuedTask in previousQueue) {
                        queue.notifyFinished(queuedTask)
                    }
                }
            }
            22 -> {
                val plugin = target as FaceEffectsPlugin
                val status = payload as PackStatus
                // Any failure while sending the pack status is swallowed inside the posted task.
                try {
                    plugin.channel.invokeMethod(
                        "packStatus",
                        FaceEffectsPlugin.packStatusMap(status)
                    )
                } catch (throwable: Throwable) {
                }
            }
            23 -> {
                // Kind 23 reports a CallException with its own code and message. Kind 24 reports
                // any other throwable as E_INTERNAL with its class name and message, for example
                // "IllegalStateException: closed".
                val result = target as MethodChannel.Result
                val exception = payload as CallException
                result.error(exception.code, exception.message, null)
            }
            24 -> {
                val result = target as MethodChannel.Result
                val throwable = payload as Throwable
                result.error(
                    "E_INTERNAL",
                    "${throwable.javaClass.simpleName}: ${throwable.message}",
                    null
                )
            }
            25 -> (target as MethodChannel.Result).success(payload as LinkedHashMap<*, *>)
            26 -> {
                val plugin = target as FaceEffectsPlugin
                val success = payload as ApplySuccess
                val session = plugin.session
                // A look is applied only while a session exists and has no look yet, so a late
                // success never replaces one already set.
                if (session != null && session.look == null) {
                    plugin.applyLook(session, success.look)
                }
            }
            27 -> {
                val first = target as Ref.ObjectRef<*>
                val second = payload as Ref.ObjectRef<*>
                P7.G_2.f(first.element as P7.D_2)
                P7.G_2.f(second.element as P7.D_2)
            }
            28 -> {
                val capturer = target as CameraFrameCapturer
                val latch = payload as CountDownLatch
                try {
                    // Creates a display, an OpenGL ES 3 context and a pbuffer surface on this
                    // thread, makes them current and then creates the YuvConverter.
                    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                    capturer.eglDisplay = display
                    val version = IntArray(2)
                    // eglInitialize writes the major and minor version into slots 0 and 1 of the
                    // same array.
                    EGL14.eglInitialize(display, version, 0, version, 1)
                    val configs = arrayOfNulls<EGLConfig>(1)
                    val configCount = IntArray(1)
                    // 8-bit RGB without alpha, OpenGL ES 3 renderable, pbuffer capable.
                    EGL14.eglChooseConfig(
                        capturer.eglDisplay,
                        intArrayOf(
                            EGL14.EGL_RED_SIZE, 8,
                            EGL14.EGL_GREEN_SIZE, 8,
                            EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_ALPHA_SIZE, 0,
                            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_NONE,
                        ),
                        0,
                        configs,
                        0,
                        1,
                        configCount,
                        0
                    )
                    // The third argument makes the new context share GL objects with
                    // capturer.eglContext.
                    capturer.threadEglContext = EGL14.eglCreateContext(
                        capturer.eglDisplay,
                        configs[0],
                        capturer.eglContext,
                        intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE),
                        0
                    )
                    // A 1x1 pbuffer so the context can be made current.
                    val surface = EGL14.eglCreatePbufferSurface(
                        capturer.eglDisplay,
                        configs[0],
                        intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE),
                        0
                    )
                    capturer.eglSurface = surface
                    EGL14.eglMakeCurrent(capturer.eglDisplay, surface, surface, capturer.threadEglContext)
                    capturer.yuvConverter = YuvConverter()
                } finally {
                    // Counting down in finally releases the waiting thread even if setup throws
                    // partway.
                    latch.countDown()
                }
            }
            else -> {
                val loader = target as PlaylistLoader
                val variant = payload as PlaylistVariant
                val owner = loader.owner
                val url = variant.url
                ((owner.target as HlsMediaSourceHolder).playlistTracker.bundles[url] as a_2).d(true)
            }
        }
    }
}

/*
 * Runs one of four jobs picked by kind: writing a finished frame dump to disk, trying to deliver a
 * capture request, passing an error to a VideoEncoder, or, for any other kind, processing one
 * MediaCodec output buffer. The fields owner, payload, count and extra change meaning with kind,
 * and run casts them to match. For an output buffer, the timestamp is first corrected for the
 * clock the camera frames really use. It is then shifted back by the time spent paused. The buffer
 * is either handed to the listener as an EncodedFrame or released back to the codec.
 */
package app.render

import android.media.MediaCodec
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.camera.video.internal.compat.quirk.AudioEncoderIgnoresInputTimestampQuirk
import androidx.camera.video.internal.compat.quirk.PrematureEndOfStreamVideoQuirk
import androidx.camera.video.internal.compat.quirk.VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk
import callback.CallbackListener
import com.google.android.datatransport.runtime.synchronization.SynchronizationException
import com.google.android.gms.internal.mlkit_vision_face_bundled.O6_2
import com.google.common.base.Preconditions
import core.StoreAction
import core.TimeBase
import dispatch.DispatchTask
import encoder.EncodedFrame
import encoder.EncoderCallbackTask
import encoder.EncoderListener
import encoder.ListenerNotifier
import encoder.PauseableSource
import encoder.VideoEncoder
import futures.FutureChain
import quirk.QuirkRegistry
import schedule.DelayedCallback
import state.EncoderStateMachine
import store.GuardedStore
import transport.CaptureRequest2
import upload.CameraTask
import util.Interpolator
import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Each constructor sets kind to match how run will cast the shared fields. A generic instance
 * built with a mismatched kind makes those casts throw ClassCastException.
 */
class CaptureTask : Runnable {

    /**
     * Picks the branch in run: 0 writes a frame dump, 1 delivers a capture, 2 reports an encoder
     * error, and any other value handles encoder output.
     */
    val kind: Int
    /**
     * The receiver of the work, cast in run to FrameCapture, CameraTask, VideoEncoder or
     * EncoderCallbackTask according to kind.
     */
    val owner: Any?
    val payload: Any?
    val count: Int
    /**
     * Holds, by kind, the pixel ByteBuffer, the completion Runnable, the error cause, or the
     * MediaCodec.
     */
    val extra: Any?

    constructor(owner: Any?, payload: Any?, count: Int, extra: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.payload = payload
        this.count = count
        this.extra = extra
    }

    /**
     * The output form stores the codec output buffer index in count. That buffer must later be
     * either released here or owned by an EncodedFrame.
     */
    constructor(callback: EncoderCallbackTask, info: MediaCodec.BufferInfo, codec: MediaCodec, index: Int) {
        kind = 3
        owner = callback
        payload = info
        count = index
        extra = codec
    }

    /**
     * The error form keeps the code in count and the message in payload, and run passes them to
     * onError in that order.
     */
    constructor(encoder: VideoEncoder, code: Int, message: String?, cause: Throwable?) {
        kind = 2
        owner = encoder
        payload = message
        count = code
        extra = cause
    }

    override fun run() {
        when (kind) {
            // In the frame dump, count is the number of frames captured and payload holds the CSV
            // rows FrameCapture built, each already ending in a newline.
            0 -> {
                val capture = owner as FrameCapture
                val dir = capture.dir
                val n = count
                val buf = extra as ByteBuffer
                try {
                    // Creates the directory and any missing parents before the three files are
                    // written.
                    dir.mkdirs()
                    // Raw GL RGBA rows (bottom-up).
                    FileOutputStream(File(dir, "frames.rgba")).channel.use { ch ->
                        (buf as Buffer).position(0)
                        (buf as Buffer).limit(n * capture.scaledWidth * capture.scaledHeight * 4)
                        // The limit covers only the captured frames; for example, 3 frames at
                        // 320x180 write 3*320*180*4 = 691200 bytes from the start of the buffer.
                        ch.write(buf)
                    }
                    // The columns follow the order FrameCapture appends them in each row, and each
                    // lip index becomes column text through CsvColumns.
                    val header = "i,displayTsMs,tier,latestSetTsMs,displayMinusLatestSetMs," +
                        "latestSetReadyAgeMs,latEmaMs,clampPredicted," +
                        FrameCapture.lipIndices.joinToString(",", transform = CsvColumns) + "\n"
                    File(dir, "meta.csv").writeText(header + payload)
                    // Record the pixel and UV conventions next to the data.
                    File(dir, "info.txt").writeText(
                        "w=${capture.scaledWidth}\n" +
                        "h=${capture.scaledHeight}\n" +
                        "scale=${FrameCapture.SCALE}\n" +
                        "frames=${n}\n" +
                        "cam=${capture.width}x${capture.height}\n" +
                        "units: frames.rgba = RGBA8, GL rows bottom-up; lips u,v = preview UV " +
                        "of the DISPLAYED frame (GL, v up)\n")
                    dir.absolutePath
                } catch (t: Throwable) {
                }
            }
            // In a delivery attempt, count is the attempt number and extra is a callback that the
            // finally block runs whatever the outcome.
            1 -> {
                val camera = owner as CameraTask
                val request = payload as CaptureRequest2
                val attempt = count
                val done = extra as Runnable
                val guard = camera.guard
                try {
                    (guard as GuardedStore).runLocked(StoreAction(camera.store, 11))
                    // When no network is active, activeNetworkInfo is null, and the request falls
                    // through to the delayed-callback path.
                    val conn = (camera.context.getSystemService("connectivity") as ConnectivityManager)
                        .activeNetworkInfo
                    if (conn != null && conn.isConnected) {
                        // While connected, the request is delivered at once and the method
                        // returns, but finally still runs done.
                        camera.deliver(request, attempt)
                        return
                    }
                    (guard as GuardedStore).runLocked(DelayedCallback(camera, request, attempt, 1))
                } catch (se: SynchronizationException) {
                    // If the guarded store throws SynchronizationException, the request is
                    // rescheduled with the attempt number raised by one.
                    camera.retry.schedule(request, attempt + 1, false)
                } finally {
                    done.run()
                }
            }
            2 -> {
                (owner as VideoEncoder).onError(count, payload as String?, extra as Throwable?)
            }
            else -> {
                // The output path runs only while the callback has not been released. Encoder
                // state indices 1 to 6 process the buffer, indices 0, 7 and 8 do nothing, and any
                // other index throws.
                val callback = owner as EncoderCallbackTask
                val info = payload as MediaCodec.BufferInfo
                val codec = extra as MediaCodec
                val index = count
                if (!callback.released) {
                    val enc = callback.encoder
                    when (EncoderStateMachine.indexOf(enc.state)) {
                        1, 2, 3, 4, 5, 6 -> {

                            val listener: EncoderListener?
                            val executor: Executor
                            // The listener and the executor are read together under the encoder
                            // lock, so both come from the same configuration.
                            synchronized(enc.lock) {
                                listener = enc.listener
                                executor = enc.callbackExecutor
                            }
                            // Below API 30, on an encoder with hasAudio, the timestamp goes
                            // through adjustTimestamp. This is skipped only when sampleAspect
                            // exists with equal numerator and denominator.
                            if (Build.VERSION.SDK_INT < 30 && enc.hasAudio) {
                                val aspect = enc.sampleAspect
                                if (!(aspect != null && aspect.denominator == aspect.numerator)) {
                                    info.presentationTimeUs =
                                        enc.adjustTimestamp(info.presentationTimeUs)
                                }
                            }
                            // The listener gets event 0 once per callback, on the first output
                            // buffer to arrive. If the executor rejects it, the event is simply
                            // skipped.
                            if (!callback.notified) {
                                callback.notified = true
                                try {
                                    executor.execute(ListenerNotifier(listener!!, 0))
                                } catch (e: RejectedExecutionException) {
                                }
                            }
                            // Set once the buffer has been handed on; it is then not released here.
                            var handedOff = false
                            // Timebase correction applies only to data buffers. Buffers that
                            // arrive after end of stream, empty buffers and codec-config buffers
                            // keep their timestamps.
                            if (!callback.endOfStream && info.size > 0 &&
                                info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                            ) {
                                // With no timebase state, the timestamp stays as the codec
                                // reported it.
                                val ts = callback.timebaseState
                                if (ts != null) {
                                    var presentationTimeUs = info.presentationTimeUs
                                    val timeState = ts.clock
                                    // Work out which clock the frame timestamps actually use.
                                    if (ts.resolved == null) {
                                        var timebase = ts.base
                                        // With a candidate set, detection always runs. Without
                                        // one, it runs only when realtime leads uptime by more
                                        // than 3,000,000 µs, so the nearest-clock comparison can
                                        // tell the two clocks apart.
                                        val reportMismatch = ts.candidate == null
                                        var detect = true
                                        if (reportMismatch) {
                                            val uptimeNow = timeState.uptimeUs()
                                            detect = timeState.realtimeUs() - uptimeNow > 3000000L
                                        }
                                        if (detect) {
                                            val uptimeNow = timeState.uptimeUs()
                                            // Picks the clock whose current reading is closer to
                                            // the frame timestamp. For example, pts 5,000,000 with
                                            // realtime 9,000,000 and uptime 5,100,000 gives
                                            // distances 4,000,000 and 100,000, so UPTIME is
                                            // chosen.
                                            val tb = if (Math.abs(presentationTimeUs - timeState.realtimeUs()) <
                                                Math.abs(presentationTimeUs - uptimeNow)
                                            ) {
                                                TimeBase.REALTIME
                                            } else {
                                                TimeBase.UPTIME
                                            }
                                            if (reportMismatch && tb != timebase) {
                                                var socInfo = ""
                                                if (Build.VERSION.SDK_INT >= 31) {
                                                    socInfo = ", SOC: " + Build.SOC_MODEL
                                                }
                                                String.format(
                                                    "Detected camera timebase inconsistent. " +
                                                        "Please file an issue at " +
                                                        "https://issuetracker.google.com/issues/new?" +
                                                        "component=618491&template=1257717 with this error message " +
                                                        "[Manufacturer: %s, Model: %s, Hardware: %s, " +
                                                        "API Level: %d%s].\n" +
                                                        "Camera timebase is inconsistent. " +
                                                        "The timebase reported by the camera is " +
                                                        "%s, but the actual timebase contained in " +
                                                        "the frame is detected as %s.",
                                                    Build.MANUFACTURER, Build.MODEL,
                                                    Build.HARDWARE, Build.VERSION.SDK_INT,
                                                    socInfo, ts.base, tb
                                                )
                                            } else {
                                                tb.toString()
                                            }
                                            timebase = tb
                                        }
                                        // The choice is cached in resolved, so detection runs at
                                        // most once per timebase state. When detection is skipped,
                                        // the reported base is kept.
                                        ts.resolved = timebase
                                    }
                                    // Ordinal 0 leaves the timestamp as it is, ordinal 1 subtracts
                                    // a measured offset between the two clocks, and any other
                                    // ordinal throws.
                                    val ordinal = ts.resolved!!.ordinal
                                    if (ordinal != 0) {
                                        if (ordinal != 1) {
                                            throw AssertionError("Unknown timebase: " + ts.resolved)
                                        }
                                        // Refine the sync offset to the observation with the
                                        // tightest read window.
                                        if (ts.offsetNanos == -1L) {
                                            var sampleDelta = Long.MAX_VALUE
                                            var offset = 0L
                                            // Takes three samples, each a realtime read between
                                            // two uptime reads, and treats uptime as the midpoint
                                            // of the pair. For example, before 1000, realtime 9050
                                            // and after 1020 give an offset of 9050 - 1010 = 8040.
                                            for (i in 0 until 3) {
                                                val before = timeState.uptimeUs()
                                                val realtime = timeState.realtimeUs()
                                                val after = timeState.uptimeUs()
                                                val delta = after - before
                                                if (i == 0 || delta < sampleDelta) {
                                                    offset = realtime - ((before + after) shr 1)
                                                    sampleDelta = delta
                                                }
                                            }
                                            // Clamping at zero means the subtraction below can
                                            // only move timestamps earlier, never later.
                                            ts.offsetNanos = Math.max(0L, offset)
                                        }
                                        presentationTimeUs -= ts.offsetNanos
                                    }
                                    info.presentationTimeUs = presentationTimeUs
                                }
                            }
                            // Applies the same data-only filter again, so codec-config and empty
                            // buffers skip the pause and hand-off logic and go straight to
                            // release.
                            if (!callback.endOfStream && info.size > 0 &&
                                info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                            ) {
                                val ts = info.presentationTimeUs
                                // A timestamp that is not greater than the last one seen is
                                // ignored here, so duplicates and out-of-order buffers are
                                // released.
                                if (ts > callback.lastPresentationUs) {
                                    callback.lastPresentationUs = ts
                                    // Inside pauseWindow, the pause bookkeeping and delivery
                                    // happen. Outside it, only a pending stop past the window's
                                    // upper bound is handled.
                                    if (ts in enc.pauseWindow) {
                                        val ts = info.presentationTimeUs
                                        // Retires each pause range that ended before this
                                        // timestamp and adds its length to pauseOffset; for
                                        // example, a range from 2,000,000 to 3,500,000 adds
                                        // 1,500,000.
                                        while (!enc.pausedRanges.isEmpty() &&
                                            ts > enc.pausedRanges.first.upper
                                        ) {
                                            val pauseRange = enc.pausedRanges.removeFirst()
                                            enc.pauseOffset += pauseRange.upper - pauseRange.lower
                                            O6_2.b(enc.pauseOffset)
                                        }
                                        val inPause = info.presentationTimeUs
                                        var isPaused = false
                                        // The scan assumes pausedRanges is sorted in ascending
                                        // order. It stops at the first range that contains the
                                        // timestamp or starts after it.
                                        for (range in enc.pausedRanges) {
                                            if (range.contains(inPause)) {
                                                isPaused = true
                                                break
                                            }
                                            if (inPause < range.lower) {
                                                break
                                            }
                                        }
                                        // On entering a pause, the listener is notified (its pause
                                        // event, not the start's 0), and the source and codec input
                                        // may be suspended.
                                        if (!callback.paused && isPaused) {
                                            callback.paused = true
                                            val ex: Executor
                                            val notifier: EncoderListener?
                                            synchronized(enc.lock) {
                                                ex = enc.callbackExecutor
                                                notifier = enc.listener
                                            }
                                            ex.execute(ListenerNotifier(notifier!!, 1))
                                            // Input is suspended only in state 3 and when the
                                            // quirks allow it. Without hasAudio,
                                            // AudioEncoderIgnoresInputTimestampQuirk must be
                                            // absent; with hasAudio,
                                            // VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk
                                            // must be absent.
                                            if (enc.state == 3 &&
                                                (enc.hasAudio ||
                                                    QuirkRegistry.quirks.get(
                                                        AudioEncoderIgnoresInputTimestampQuirk::class.java
                                                    ) == null) &&
                                                (!enc.hasAudio ||
                                                    QuirkRegistry.quirks.get(
                                                        VideoEncoderSuspendDoesNotIncludeSuspendTimeQuirk::class.java
                                                    ) == null)
                                            ) {
                                                val src = enc.surfaceProvider as? PauseableSource
                                                src?.setActive(false)
                                                val params = Bundle()
                                                // The MediaCodec parameter drop-input-frames set to
                                                // 1 suspends the codec's input.
                                                params.putInt("drop-input-frames", 1)
                                                enc.codec.setParameters(params)
                                            }
                                            // Records the timestamp at which this pause began.
                                            enc.lastPauseUs = info.presentationTimeUs
                                            // A stop that was waiting on the pause is settled
                                            // here: its future is cancelled, resume runs, and the
                                            // flag is cleared.
                                            if (enc.pendingStop) {
                                                enc.pendingFuture?.cancel(true)
                                                enc.resume()
                                                enc.pendingStop = false
                                            }
                                        } else if (callback.paused && !isPaused) {
                                            callback.paused = false
                                            if (enc.hasAudio &&
                                                info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME == 0
                                            ) {
                                                callback.keyframePending = true
                                            }
                                        }
                                        if (!callback.paused) {
                                            // pauseOffset is the total paused time so far, and
                                            // subtracting it closes the gaps; for example, pts
                                            // 10,000,000 with 1,500,000 paused becomes 8,500,000.
                                            val adjusted = if (enc.pauseOffset > 0L) {
                                                info.presentationTimeUs - enc.pauseOffset
                                            } else {
                                                info.presentationTimeUs
                                            }
                                            // Only adjusted timestamps strictly greater than the
                                            // last delivered one go on to delivery.
                                            if (adjusted > callback.lastInfoUs) {
                                                // On a hasAudio encoder, nothing is delivered before
                                                // a key frame has been seen.
                                                if (!callback.reported && !callback.keyframePending &&
                                                    enc.hasAudio
                                                ) {
                                                    callback.keyframePending = true
                                                }
                                                // While a keyframe is pending, a non-key buffer
                                                // triggers flushPending and is held back. A key
                                                // buffer clears the pending flag and is delivered.
                                                var emitted = callback.keyframePending
                                                if (emitted) {
                                                    if (info.flags and
                                                        MediaCodec.BUFFER_FLAG_KEY_FRAME == 0
                                                    ) {
                                                        enc.flushPending()
                                                    } else {
                                                        emitted = false
                                                        callback.keyframePending = emitted
                                                    }
                                                }
                                                if (!emitted) {
                                                    // reported is set once, when the first buffer is
                                                    // delivered.
                                                    if (!callback.reported) {
                                                        callback.reported = true
                                                        Objects.toString(enc.label)
                                                        SystemClock.uptimeMillis()
                                                        SystemClock.elapsedRealtime()
                                                    }
                                                    val shifted = if (enc.pauseOffset > 0L) {
                                                        info.presentationTimeUs - enc.pauseOffset
                                                    } else {
                                                        info.presentationTimeUs
                                                    }
                                                    val outInfo: MediaCodec.BufferInfo
                                                    // The codec's BufferInfo is reused when no shift
                                                    // applies. Otherwise a copy carries the shifted
                                                    // time, and checkState requires it to be later than
                                                    // the last delivered time.
                                                    if (info.presentationTimeUs == shifted) {
                                                        outInfo = info
                                                    } else {
                                                        Preconditions.checkState(shifted > callback.lastInfoUs)
                                                        outInfo = MediaCodec.BufferInfo()
                                                        outInfo.set(info.offset, info.size, shifted, info.flags)
                                                    }
                                                    // Stores the last delivered timestamp, which the
                                                    // strictly-increasing check above compares against.
                                                    callback.lastInfoUs = outInfo.presentationTimeUs
                                                    try {
                                                        // The frame takes over the codec buffer. It is
                                                        // tracked in pending, its future's callback runs on
                                                        // ioExecutor, and it is dispatched to the listener.
                                                        // If the executor rejects that dispatch, the frame
                                                        // is closed.
                                                        val frame = EncodedFrame(codec, index, outInfo)
                                                        enc.pending.add(frame)
                                                        FutureChain.addCallback(
                                                            FutureChain.wrap(frame.future),
                                                            CallbackListener(callback, frame, false),
                                                            enc.ioExecutor
                                                        )
                                                        try {
                                                            executor.execute(DispatchTask(23, listener, frame))
                                                        } catch (e: RejectedExecutionException) {
                                                            frame.close()
                                                        }
                                                        // Once the frame holds the buffer, the release below
                                                        // is skipped.
                                                        handedOff = true
                                                    } catch (e: MediaCodec.CodecException) {
                                                        // A CodecException while wrapping the buffer is
                                                        // reported as error 1 and ends processing of this
                                                        // buffer.
                                                        enc.handleError(1, e.message, e)
                                                        return
                                                    }
                                                }
                                            } else if (enc.hasAudio &&
                                                info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                                            ) {
                                                // A key buffer whose adjusted time is not newer, on
                                                // a hasAudio encoder, marks a keyframe as pending,
                                                // so delivery resumes only at a later key buffer.
                                                callback.keyframePending = true
                                            }
                                        }
                                    } else if (enc.pendingStop &&
                                        info.presentationTimeUs >= enc.pauseWindow.upper
                                    ) {
                                        // Outside the pause window, a pending stop is settled once
                                        // a timestamp reaches the window's upper bound.
                                        enc.pendingFuture?.cancel(true)
                                        enc.lastPauseUs = info.presentationTimeUs
                                        enc.resume()
                                        enc.pendingStop = false
                                    }
                                }
                            }
                            // Any buffer not handed to an EncodedFrame goes back to the codec
                            // without being rendered.
                            if (!handedOff) {
                                try {
                                    enc.codec.releaseOutputBuffer(index, false)
                                } catch (e: MediaCodec.CodecException) {
                                    enc.handleError(1, e.message, e)
                                    return
                                }
                            }

                            // Stops at an end-of-stream flag, unless a key frame was just seen and
                            // PrematureEndOfStreamVideoQuirk applies. It also stops when flag and
                            // drainRequested are both set and the timestamp passes the pause
                            // window.
                            if (!callback.endOfStream) {
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 &&
                                    !(callback.keyframeSeen &&
                                        QuirkRegistry.quirks.get(
                                            PrematureEndOfStreamVideoQuirk::class.java
                                        ) != null)
                                ) {
                                    callback.stop()
                                } else if (callback.flag &&
                                    enc.drainRequested &&
                                    info.presentationTimeUs > enc.pauseWindow.upper
                                ) {
                                    callback.stop()
                                }
                            }
                            // keyframeSeen lasts only for the buffer being processed and is always
                            // false when run ends.
                            if (callback.keyframeSeen) {
                                callback.keyframeSeen = false
                            }
                        }
                        0, 7, 8 -> {
                    }
                        else -> {
                            // Unknown state indices fail fast, with Interpolator.nameOf naming the
                            // state.
                            throw IllegalStateException("Unknown state: " + Interpolator.nameOf(enc.state))
                        }
                    }
                }
            }
        }
    }
}

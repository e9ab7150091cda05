/*
 * Wraps one object in target and reads it back through whichever interface method is called, with
 * kind affecting behaviour only in the constructors, onFailure, onSuccess and toString. Each
 * secondary constructor picks a kind and builds or stores the target: a nested kind-1 adapter
 * around an L7_2, a SparseArray of LayerGroup (21), a Field (6), a Sampler, null or an empty map,
 * a ContentInfo (18) or a ContentInfo.Builder (17). Many methods cast target to one fixed type, so
 * calling a method that belongs to another kind throws ClassCastException. The DashSegmentIndex
 * methods describe a single segment that spans the whole period, and its URL is the target itself.
 */
package app.detection

import futures.Listener2 as Callback
import app.camera2.CaptureController
import app.compat.LookCallbacks
import app.content.BuilderResult
import app.content.Flushable
import app.content.Stoppable
import androidx.media3.decoder.CryptoInfo as BufferCryptoInfo
import androidx.media3.decoder.CryptoConfig as CryptoSettings
import androidx.media3.exoplayer.dash.DashSegmentIndex as Segmented
import app.drm.Releasable
import app.events.Event
import app.frames.LayerGroup
import app.listeners.ListenerSet2
import androidx.media3.exoplayer.dash.manifest.RangedUri as SegmentUrl
import app.mapping.ApplyTask
import app.mapping.UvMapper
import androidx.media3.common.TrackGroup as ItemImage
import androidx.media3.common.C as MediaConstants
import app.profile.Listener2
import app.receiver.AudioOwner
import app.receiver.AudioSinkHolder
import app.receiver.DispatchTask
import app.session.AuthTaskRunner
import app.session.Closeable1
import app.session.Closeable2
import app.source.Holder
import app.source.Prepared
import app.source.TrackSet
import app.tasks.SuccessAction
import app.telemetry.TelemetryEvent
import app.tracks.Sampler
import app.tracks.TrackGroupHolder
import android.util.Log
import app.workers.LoggingRunnable
import androidx.media3.exoplayer.drm.DrmSession.DrmSessionException
import androidx.profileinstaller.ProfileInstallReceiver
import com.google.android.gms.common.internal.LibraryVersion
import com.google.android.gms.internal.mlkit_vision_face_bundled.E7_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.F7_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.J7_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.L7_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.W4_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.W7_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.X4_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.Y4_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.Z4_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.a5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.b5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.c5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.d5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.t5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.u5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.v5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.w5_2
import java.lang.reflect.Field
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import android.content.ClipData
import android.content.Context
import android.media.MediaCodec
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.SparseArray
import android.view.ContentInfo

/** Adapter whose behaviour depends on [kind]; [target] holds the wrapped object. */
class MultiAdapter(
    @JvmField
    var target: Any?,
    @JvmField
    val kind: Int
) : Releasable, Prepared, Stoppable, Flushable, Segmented, Listener2,
    Callback {
    /**
     * Builds a kind-0 adapter whose target becomes a nested kind-1 adapter wrapping an L7_2 made
     * from the context, a UvMapper, a J7_2 and the F7_2 options' a field; if the check fails, it
     * throws an IllegalStateException instead.
     */
    constructor(context: Context) : this(null, 0) {
        val optionalModuleApi = E7_2()
        optionalModuleApi.a = "optional-module-face"
        // OR-ing 1 and 2 sets both low bits, so b equals 3 unless it already held higher bits; for
        // example, starting from 0 gives 3 and takes the branch.
        optionalModuleApi.b = (optionalModuleApi.b.toInt() or 1 or 2).toByte()
        if (optionalModuleApi.b.toInt() == 3) {
            val optionalModuleFactoryOptions = F7_2()
            // runDetection casts target to L7_2, so it works on this nested kind-1 adapter, not on
            // the outer one whose target is the nested adapter.
            target = MultiAdapter(
                L7_2(
                    context, UvMapper(context), J7_2(context, optionalModuleFactoryOptions),
                    optionalModuleFactoryOptions.a
                ), 1
            )
            return
        }
        // Builds the exception message from whichever of a, bit 1 and bit 2 are unset, each name
        // prefixed by a space.
        val stringBuilder = StringBuilder()
        if (optionalModuleApi.a == null) {
            stringBuilder.append(" libraryName")
        }
        if ((optionalModuleApi.b.toInt() and 1) == 0) {
            stringBuilder.append(" enableFirelog")
        }
        if ((optionalModuleApi.b.toInt() and 2) == 0) {
            stringBuilder.append(" firelogEventType")
        }
        throw IllegalStateException("Missing required properties:$stringBuilder")
    }

    /**
     * Parses the "frame" array into a SparseArray keyed by each LayerGroup's index; org.json's
     * getJSONArray throws JSONException when the key is absent, so a missing "frame" fails
     * construction.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(SparseArray<LayerGroup>(), 21) {
        val frameArray = json.getJSONArray("frame")
        val frameCount = if (frameArray != null) frameArray.length() else 0
        for (index in 0 until frameCount) {
            if (frameArray != null) {
                val frameJson = frameArray.getJSONObject(index)
                if (frameJson != null) {
                    // SparseArray.put replaces an existing key, so when two frames share an index,
                    // the later one wins.
                    val layerGroup = LayerGroup(frameJson)
                    (target as SparseArray<LayerGroup>).put(layerGroup.index, layerGroup)
                }
            }
        }
    }

    /**
     * Kind 6 makes the field accessible at construction, so reflection through it skips Java
     * language access checks.
     */
    constructor(field: Field) : this(field, 6) {
        field.isAccessible = true
    }

    constructor(kind: Int) : this(null, kind) {
        // Kind 13 gets a Sampler and kind 16 keeps a null target. Every other kind shares
        // the empty map.
        when (kind) {
            13 -> target = Sampler(5, 1.0f, false)
            16 -> {}
            else -> target = emptyMap<Any?, Any?>()
        }
    }

    /**
     * Kind 18 wraps a built ContentInfo, which getContentInfo, getClip2, getSource2, getFlags2 and
     * toString read.
     */
    constructor(info: ContentInfo) : this(info, 18)

    /**
     * Kind 17 wraps a ContentInfo.Builder made by LookCallbacks; setLinkUri, setFlags and
     * setExtras change it, and build wraps the result in a new kind-18 adapter.
     */
    constructor(data: ClipData, source: Int) : this(
        LookCallbacks.createBuilder(
            data,
            source
        ), 17
    )

    private fun ignoreError(error: Throwable?) {}

    /**
     * Forwards to MediaCodec.queueSecureInputBuffer with the offset fixed at 0, passing the
     * platform CryptoInfo held inside the media3 CryptoInfo.
     */
    override fun queueSecureBuffer(
        index: Int, cryptoInfo: BufferCryptoInfo,
        presentationTimeUs: Long, flags: Int
    ) {
        (target as MediaCodec).queueSecureInputBuffer(index, 0, cryptoInfo.frameworkCryptoInfo, presentationTimeUs, flags)
    }

    override fun setLinkUri(uri: Uri?) {
        LookCallbacks.setLinkUri(target as ContentInfo.Builder, uri);
    }

    /**
     * Each call builds a fresh ContentInfo from the builder's current state, so later setter calls
     * don't affect earlier results.
     */
    override fun build(): BuilderResult {
        return BuilderResult(MultiAdapter((target as ContentInfo.Builder).build()));
    }

    override fun reset() {}

    /**
     * With the offset fixed at 0, size counts bytes from the start of the input buffer at index.
     */
    override fun queueBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        (target as MediaCodec).queueInputBuffer(index, 0, size, presentationTimeUs, flags)
    }

    override fun getContentInfo(): ContentInfo? {
        return target as ContentInfo?;
    }

    /**
     * target must be a ProfileInstallReceiver, which receives the code; for codes 6 to 8 the cast
     * only checks that data is a Throwable or null, and any other type throws ClassCastException.
     */
    override fun setResult(code: Int, data: Any?) {
        if (code == 6 || code == 7 || code == 8) {
            data as Throwable?
        }
        (target as ProfileInstallReceiver).setResultCode(code)

    }

    override fun flush() {}

    override fun getSource2(): Int {
        return (target as ContentInfo).source
    }

    /**
     * Together with getSegmentCount, getFirstSegmentNum and getSegmentNum, this describes exactly
     * one segment, number 0, available at any time.
     */
    override fun getAvailableSegmentCount(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 1L
    }

    /**
     * The lone segment lasts the whole period; a 10,000,000 µs period gives 10,000,000 for segment
     * 0.
     */
    override fun getDurationUs(segmentNum: Long, periodDurationUs: Long): Long {
        return periodDurationUs
    }

    override fun getFirstAvailableSegmentNum(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 0L
    }

    override fun getFirstSegmentNum(): Long {
        return 0L
    }

    /**
     * TIME_UNSET signals that no later segment ever becomes available.
     */
    override fun getNextSegmentAvailableTimeUs(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return MediaConstants.TIME_UNSET
    }

    override fun getSegmentCount(periodDurationUs: Long): Long {
        return 1L
    }

    override fun getSegmentNum(timeUs: Long, periodDurationUs: Long): Long {
        return 0L
    }

    /**
     * Ignores segmentNum and returns the target itself, so the target must be a RangedUri for this
     * index.
     */
    override fun getSegmentUrl(segmentNum: Long): SegmentUrl {
        return target as SegmentUrl
    }

    /**
     * Segment 0 starts at time 0 for any segment number asked.
     */
    override fun getTimeUs(segmentNum: Long): Long {
        return 0L
    }

    override fun getClip2(): ClipData? {
        return (target as ContentInfo).clip;
    }

    override fun setFlags(flags: Int) {
        LookCallbacks.setFlags(target as ContentInfo.Builder, flags);
    }

    override fun isExplicit(): Boolean {
        return true
    }

    override fun onFailure(error: Throwable?) {
        // Kinds other than 22 and 23 ignore onFailure, and the error argument is not used.
        when (kind) {
            22 -> (target as Closeable1).close()
            23 -> (target as Closeable2).close()
        }
    }

    /**
     * Only kind 18 prints the ContentInfoCompat form; every other kind falls back to Any.toString.
     */
    override fun toString(): String {
        return when (kind) {
            18 -> "ContentInfoCompat{${target as ContentInfo}}"
            else -> super.toString()
        }
    }


    fun findCodec(): CryptoSettings? {
        return null
    }

    /**
     * Logs first, then posts a DispatchTask carrying the error and code 8 to the audio sink
     * holder's handler; when the handler is null, the error is only logged.
     */
    fun reportError(error: Exception) {

        Log.e("Logging", "Audio sink error", error);
        val audioSinkHolder: AudioSinkHolder = (target as AudioOwner).audioSinkHolder;
        val handler: Handler? = audioSinkHolder.handler;
        if (handler != null) {
            handler.post(DispatchTask(audioSinkHolder, error, 8));

        }

    }

    override fun shutdown() {}

    /**
     * A null target gives null; a target that is neither null nor a DrmSessionException throws
     * ClassCastException.
     */
    fun getDrmError(): DrmSessionException? {
        return target as DrmSessionException?
    }

    fun getUuid(): UUID {
        return MediaConstants.UUID_NIL
    }

    fun isSupported(mimeType: String): Boolean {
        return false
    }

    fun getType(): Int {
        return 1
    }


    override fun setExtras(bundle: Bundle?) {
        LookCallbacks.setExtras(target as ContentInfo.Builder, bundle);
    }

    /**
     * target must be a MediaCodec; the bundle is passed to it unchanged.
     */
    override fun setParameters(params: Bundle) {

        (target as MediaCodec).setParameters(params);

    }

    /**
     * Ignores the holder argument and asks the TrackGroupHolder's callback to continue loading
     * with that TrackGroupHolder.
     */
    override fun onReady(holder: Holder) {

        val trackGroupHolder = target as TrackGroupHolder
        trackGroupHolder.callback.onContinueLoadingRequested(trackGroupHolder)

    }

    fun onEvent(event: Event?) {}

    override fun getFlags2(): Int {
        return (target as ContentInfo).flags
    }


    override fun start() {}

    fun onEnded(event: Event?) {}


    /**
     * Persistent controllers are never removed; removal locks the listeners list, so it serializes
     * with other code locking the same list, and remove drops only the first matching entry.
     */
    fun removeListener(controller: CaptureController) {
        if (!controller.persistent) {
            val listenerSet = target as ListenerSet2
            synchronized(listenerSet.listeners as ArrayList<*>) {
                (listenerSet.listeners as ArrayList<Any?>).remove(controller)
            }

        }

    }

    /**
     * Kinds 22 and 23 ignore success; every other kind runs the target as a SuccessAction.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            22 -> {}
            23 -> {}
            else -> (target as SuccessAction).run()
        }
    }

    /** Counts down pending children and, after the last one, gathers their track groups. */
    fun assembleTracks() {
        // Only the call that brings pendingPrepareCount to 0 or below goes on; with 3 children,
        // the first two calls return and the third builds the set.
        val holder: TrackGroupHolder = (target as TrackGroupHolder)
        if (--holder.pendingPrepareCount > 0) {
            return;
        }
        // The first pass sizes the array; children with 2 and 3 groups give 5 slots.
        var count = 0
        for (track in holder.children) {
            track.assertPrepared();
            count += track.trackGroups.length
        }
        val items = arrayOfNulls<ItemImage>(count)
        var index = 0
        // The second pass copies groups in child order, so each child's groups follow those of
        // earlier children, keeping every slot filled.
        for (track in holder.children) {
            track.assertPrepared()
            val groupCount = track.trackGroups.length
            var i = 0
            while (i < groupCount) {
                track.assertPrepared()
                items[index++] = track.trackGroups.get(i)
                ++i
            }
        }
        // trackGroups is set before onPrepared, so the callback sees the assembled set.
        holder.trackGroups = TrackSet(items)
        holder.callback.onPrepared(holder);
    }

    /**
     * getAndSet(null) takes and clears the pending value under the lock; refresh runs, still
     * holding the lock, only when a value was pending and differs from currentValue.
     */
    fun flushPending() {
        val authTaskRunner: AuthTaskRunner = target as AuthTaskRunner
        synchronized(authTaskRunner.pendingValue) {
            val intValue: Int? = authTaskRunner.pendingValue.getAndSet(null) as Int?
            if (intValue != null) {
                if (intValue != authTaskRunner.currentValue()) {
                    authTaskRunner.refresh()
                }
                return
            }
        }
    }

    /**
     * For each config field, only the value 2 picks ALL_CLASSIFICATIONS, ALL_LANDMARKS,
     * ALL_CONTOURS or ACCURATE, and any other value picks the NO_ or FAST choice; e and f are
     * copied as they are.
     */
    fun runDetection(
        config: W7_2,
        eventType: v5_2,
        extras: u5_2
    ) {
        val optionsBuilder: Y4_2 = Y4_2()
        if (config.c == 2) {
            optionsBuilder.b = Z4_2.ALL_CLASSIFICATIONS
        } else {
            optionsBuilder.b = Z4_2.NO_CLASSIFICATIONS
        }
        if (config.b == 2) {
            optionsBuilder.a = b5_2.ALL_LANDMARKS
        } else {
            optionsBuilder.a = b5_2.NO_LANDMARKS
        }
        if (config.d == 2) {
            optionsBuilder.d = a5_2.ALL_CONTOURS
        } else {
            optionsBuilder.d = a5_2.NO_CONTOURS
        }
        if (config.a == 2) {
            optionsBuilder.c = c5_2.ACCURATE
        } else {
            optionsBuilder.c = c5_2.FAST
        }
        optionsBuilder.f = config.f
        optionsBuilder.e = config.e
        val options: d5_2 = d5_2(optionsBuilder)
        // createFlag is 1 only for OPTIONAL_MODULE_FACE_DETECTION_CREATE and 0 for every other
        // event type.
        val createFlag = if (eventType == v5_2.OPTIONAL_MODULE_FACE_DETECTION_CREATE) 1 else 0
        val logger = target as L7_2
        val versionTask = logger.e
        val lastLogTimes = logger.i
        // elapsedRealtime counts from boot, so changes to the wall clock don't shift the throttle;
        // for example, after a log at 10,000 ms, a call at 35,000 ms is skipped and one at 40,001
        // ms is logged.
        val elapsedRealtime: Long = SystemClock.elapsedRealtime()
        // Each event type is logged at most once every 30 seconds.
        if (lastLogTimes.get(eventType) == null || elapsedRealtime - (lastLogTimes.get(eventType) as Long) > TimeUnit.SECONDS.toMillis(30L)) {
            // The timestamp is stored before the event is built, so if building throws, this type
            // is still skipped for the next 30 seconds.
            lastLogTimes.put(eventType, elapsedRealtime)
            val eventBuilder = w5_2()
            eventBuilder.c = t5_2.TYPE_THICK
            val detectorBuilder = W4_2()
            detectorBuilder.a = options
            detectorBuilder.b = extras
            eventBuilder.d = X4_2(detectorBuilder)
            val event = TelemetryEvent(eventBuilder, createFlag)
            val result: String?
            if (versionTask.isSuccessful) {
                result = versionTask.result as String?
            } else {
                val libraryName = logger.g
                result = LibraryVersion.getInstance().getVersion(libraryName)
            }
            // The event, type and version go into a LoggingRunnable handed to
            // ApplyTask.INSTANCE.execute, and the method returns without waiting for it.
            val task = LoggingRunnable(logger, event, eventType, result, 2)
            ApplyTask.INSTANCE.execute(task)
            return
        }
    }


}

/*
 * Bundles many unrelated small adapters in one class. The constructor chosen fixes the kind tag a,
 * and b and c then hold that kind's two collaborators, which each method casts back to the types
 * it expects. Methods shared by several roles (onSuccess, onFailure, release, toString) branch on
 * a. The other methods assume the instance was built for their role, so calling them on another
 * kind fails at the cast. Some roles pair instances: parseConfig reads through a second instance
 * built from an asset or a file, and the playlist factory methods return new kind-28 parsers.
 */
package com.google.android.gms.internal.auth

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.graphics.Typeface
import android.hardware.biometrics.BiometricPrompt
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Trace
import android.os.UserManager
import android.view.Surface
import androidx.media3.common.C
import app.effects.FaceEffectsPlugin
import app.effects.FrameSource
import app.effects.Session
import atomic.StateRef
import callbacks.CallbackExecutor
import camera2.AnimNode
import camera2.Sequencer
import camerax.CaptureMetadata
import camerax.RequestCancelledException
import camerax.SurfaceResult
import com.google.android.gms.internal.mlkit_vision_face_bundled.f5_2
import com.google.android.gms.internal.play_billing.e0_2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.base.Preconditions
import compat.FontCallback
import crypto.AesParams
import crypto.AesVariant
import datasource.SourceStream
import decoder.SampleCryptoInfo
import extractor.ExtractorSource
import extractor.OutputSink
import extractor.SearchResult
import extractor.TimestampSearcher
import fonts.FailureTask
import fonts.TypefaceResult
import function.ResultConsumer
import futures.Listener2
import handlers.DefaultSessionHandler
import hls.LevelPlaylist
import hls.MasterPlaylist
import hls.PlaylistParserFactory
import inject.ServiceProvider
import manifest.CopyableManifest
import mediacodec.CodecAdapter
import mediacodec.FrameRenderedCallback
import mediacodec.LoudnessHelper
import pipe.CameraIds
import pipe.PipeConfig
import pipe.PipeThreads
import query.ValueQuery
import securestorage.BiometricCipherSession
import securestorage.ResultCallback
import tasks.TimeoutTasks
import threading.CameraThreads
import ts.PmtReader
import ts.ScrReader
import ts.SectionReader
import ts.SectionReaderAdapter
import ts.StartCodes
import ts.TrackIdSource
import ts.TransportStreamReader
import upstream.StreamParser
import util.ParsableBits
import util.ParsableBytes
import util.TimestampAdjust
import util.Utils
import values.ValueMap
import values.ValueMapBuilder
import vap.AnimationConfig
import vap.BoxHeader
import vap.FrameRect
import video.FrameRenderedListener
import zalrelin.player.AnimationPlayer
import work.HandlerTask
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Properties
import java.util.concurrent.Executor
import org.json.JSONException
import org.json.JSONObject

class c0_2 : OnCompleteListener<Any?>, TimestampSearcher, SectionReader, ResultCallback, PlaylistParserFactory, CodecAdapter, Listener2, StreamParser {

    /**
     * Kind tag set once by every constructor. It decides how b and c are read by the methods that
     * branch on it, such as kinds 10, 17, 19, 22, 24 and 25.
     */
    @JvmField
    val a: Int

    /**
     * First payload, typed by a. For file sources, the AES size setter and the player holder it is
     * reassigned after construction.
     */
    @JvmField
    var b: Any? = null

    /**
     * Second payload, typed by a like b.
     */
    @JvmField
    var c: Any? = null

    /**
     * Only kind 3 starts with state: an empty map of key lists in b and the empty value snapshot
     * in c, which updateValues compares against. Any other kind leaves both null.
     */
    constructor(kind: Int) {
        a = kind
        when (kind) {
            3 -> {
                b = HashMap<Any?, Any?>()
                c = ValueMap.EMPTY
            }
            else -> {
                b = null
                c = null
            }
        }
    }

    /**
     * Generic form used where both collaborators are passed in directly, such as the kind-28
     * parsers built by the playlist factory methods.
     */
    constructor(kind: Int, first: Any?, second: Any?) {
        a = kind
        b = first
        c = second
    }

    /**
     * Leaves b and c null and ignores the flag, so a later setter must fill them before any method
     * that reads them.
     */
    constructor(kind: Int, flag: Boolean) {
        a = kind
    }

    companion object {
        @JvmField
        var d: c0_2? = null

        /**
         * Replaces the kind-3 snapshot in c with values, but first checks every key list
         * registered in b. The new and old snapshots, each cut down to that list's keys, must
         * compare equal, otherwise the call throws and c keeps its old value.
         */
        @JvmStatic
        fun updateValues(holder: c0_2, values: ValueMap) {
            val map = holder.b as HashMap<Any?, Any?>
            for (entry in HashMap(map).entries) {
                if (entry.key != null) {
                    throw ClassCastException()
                }
                val list = entry.value as List<*>
                if (retainKeys(values, list) != retainKeys(holder.c as ValueMap, list)) {
                    throw NullPointerException()
                }
            }
            holder.c = values
        }

        /**
         * Removes every key of values that is not in list and returns a ValueMap of what is left.
         * Duplicates in list collapse in the set, and list entries absent from values are simply
         * missing. For example, {x=1, y=2} with [y, z] gives {y=2}.
         */
        @JvmStatic
        fun retainKeys(values: ValueMap, list: List<*>): ValueMap {
            val hashSet = HashSet(list)
            val builder = ValueMapBuilder(values)
            for (str in values.map.keys) {
                if (!hashSet.contains(str)) {
                    builder.map.remove(str)
                }
            }
            return ValueMap(builder.map)
        }
    }

    /**
     * Kind 0 keeps the context in b for getGservicesString and registers a content observer in c
     * for X_2.a and all descendant URIs. Nothing here unregisters it.
     */
    constructor(context: Context) {
        a = 0
        b = context
        val contentObserver = W_2(null, 1)
        c = contentObserver
        context.contentResolver.registerContentObserver(X_2.a, true, contentObserver)
    }

    /**
     * Kind 7 keeps the bytes and properties; the key string is not stored.
     */
    constructor(key: String, bytes: ByteArray?, properties: Properties?) {
        a = 7
        b = bytes
        c = properties
    }

    /**
     * Kind 18 opens two private preference files: one named with the storage key suffix in b, and
     * the base file in c.
     */
    constructor(context: Context, storageKey: String) {
        a = 18
        b = context.getSharedPreferences("FlutterSecureStorageConfiguration:$storageKey", 0)
        c = context.getSharedPreferences("FlutterSecureStorageConfiguration", 0)
    }

    /**
     * Kind 19 source for parseConfig, read and setDataSource. b keeps a file descriptor for the
     * extractor and c a streaming input stream for sequential box reads. Both are opened here, so
     * a missing asset throws from the constructor.
     */
    @Throws(IOException::class)
    constructor(assetManager: AssetManager, path: String) {
        a = 19
        b = assetManager.openFd(path)
        c = assetManager.open(path, AssetManager.ACCESS_STREAMING) as AssetManager.AssetInputStream
    }

    /**
     * Kind 24 only stores the file and fresh capture metadata for toString. Any other kind builds
     * a file source: the file goes in c and b stays null until parseConfig opens it. An absent,
     * non-regular or unreadable file throws FileNotFoundException at once.
     */
    constructor(file: File, kind: Int) {
        a = kind
        when (kind) {
            24 -> {
                b = file
                c = CaptureMetadata()
            }
            else -> {
                c = file
                if (!file.exists() || !file.isFile || !file.canRead()) {
                    throw FileNotFoundException("Unable to read $file")
                }
            }
        }
    }

    /**
     * Kind 15 holds the player in c; parseConfig later stores the parsed config in b.
     */
    constructor(controller: AnimationPlayer) {
        a = 15
        c = controller
    }

    /**
     * Kind 13: the adjuster in b converts pack SCRs to times. c is a scratch buffer reused by
     * every searchTimestamp call and emptied by onSeekFinished.
     */
    constructor(timestampAdjuster: TimestampAdjust) {
        a = 13
        b = timestampAdjuster
        c = ParsableBytes()
    }

    /**
     * Kind 10: c holds the creation state, starting at PENDING, that n() and release() move
     * forward around b's mutex.
     */
    constructor(concurrentSequencer: Sequencer) {
        a = 10
        b = concurrentSequencer
        c = f5_2.d(AnimNode.PENDING)
    }

    /**
     * Kind 23 wraps the codec. On SDK 35 and newer with a helper, the codec joins the helper's set
     * when the helper has no controller or the controller accepts it. checkState throws if the set
     * already held this codec, so a codec is never registered twice. release() removes it again.
     */
    constructor(codec: MediaCodec, loudnessHelper: LoudnessHelper?) {
        a = 23
        b = codec
        c = loudnessHelper
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && loudnessHelper != null) {
            val loudnessCodecController = loudnessHelper.controller
            if (loudnessCodecController == null || loudnessCodecController.addMediaCodec(codec)) {
                Preconditions.checkState(loudnessHelper.codecs.add(codec))
            }
        }
    }

    /**
     * Kind 12 just keeps the pipe config and its threads.
     */
    constructor(config: PipeConfig, threads: PipeThreads) {
        a = 12
        b = config
        c = threads
    }

    /**
     * Kind 9: b supplies the camera manager on demand, and c gives the executor or handler that
     * openCamera passes on.
     */
    constructor(cameraManager: ServiceProvider, threads: CameraThreads) {
        a = 9
        b = cameraManager
        c = threads
    }

    /**
     * Kind 2 keeps the crypto info together with a zero pattern in c.
     */
    constructor(cryptoInfo: MediaCodec.CryptoInfo) {
        a = 2
        b = cryptoInfo
        c = MediaCodec.CryptoInfo.Pattern(0, 0)
    }

    /**
     * Kind 17: the argument order is swapped in storage, so c is the cipher session and b the
     * callback that onSuccess and onError report to.
     */
    constructor(cipherSession: BiometricCipherSession, callback: ResultCallback) {
        a = 17
        c = cipherSession
        b = callback
    }

    /**
     * Kind 14 PAT reader: c is the owning stream reader, and b a four-byte bit reader reused for
     * each program entry in consume.
     */
    constructor(streamReader: TransportStreamReader) {
        a = 14
        c = streamReader
        b = ParsableBits(ByteArray(4), 4)
    }

    private fun B() {}

    private fun s() {}

    /**
     * Sets handler as the capturer of the plugin's current session, but only when that session is
     * the very instance stored in c; otherwise it returns false and changes nothing. If the
     * capturer really changes, the stream sinks are rebound first. The replaced capturer is then
     * posted in a HandlerTask to the session worker's handler. Returns true even when handler was
     * already attached.
     */
    fun attachCapturer(handler: DefaultSessionHandler?): Boolean {
        val plugin = b as FaceEffectsPlugin
        val expected = c as Session?
        var entry = plugin.session
        // Identity check, not equality: a different session object counts as gone even if it
        // equals the expected one.
        if (entry == null || entry !== expected) {
            entry = null
        }
        if (entry == null) {
            return false
        }
        val previous = entry.capturer
        if (previous !== handler) {
            entry.capturer = handler as FrameSource?
            FaceEffectsPlugin.bindStreamSinks(entry)
            if (previous != null) {
                entry.worker.handler.post(HandlerTask(previous, 3))
            }
        }
        return true
    }

    /**
     * Returns null until the device user is known to be unlocked or not running; after that it
     * runs a kind-27 query for name. A positive readiness result is cached in Y_2.b, so later
     * calls skip the check. A query that throws SecurityException is retried once with the
     * caller's binder identity cleared. IllegalStateException, SecurityException or
     * NullPointerException from the query yield null, and so does a null context.
     */
    fun getGservicesString(name: String?): String? {
        val context = b as Context?
        if (context != null) {
            if (!Y_2.b) {
                var readable = false
                var checkedElsewhere = false
                // Double-checked under the class lock so only one thread probes the user manager
                // at a time. A thread that finds the flag already set by another goes straight to
                // the query.
                synchronized(Y_2::class.java) {
                    if (Y_2.b) {
                        checkedElsewhere = true
                    } else {
                        // At most two probes. A NullPointerException from the user manager drops
                        // the cached instance and retries with a fresh one. After a second failure
                        // readable stays false and the method returns null.
                        var attempt = 1
                        while (true) {
                            readable = false
                            if (attempt <= 2) {
                                if (Y_2.a == null) {
                                    Y_2.a = context.getSystemService(UserManager::class.java)
                                }
                                val userManager = Y_2.a
                                // With no user manager available, the state counts as readable.
                                if (userManager == null) {
                                    readable = true
                                    break
                                }
                                try {
                                    // Readable when the user is unlocked, or when the calling user
                                    // is not running at all.
                                    if (userManager.isUserUnlocked || !userManager.isUserRunning(android.os.Process.myUserHandle())) {
                                        readable = true
                                    }
                                } catch (e: NullPointerException) {
                                    Y_2.a = null
                                    attempt++
                                    continue
                                }
                            }
                            if (readable) {
                                // The cached manager is dropped once readable, since the flag set
                                // below stops all further probes.
                                Y_2.a = null
                            }
                            break
                        }
                        if (readable) {
                            Y_2.b = true
                        }
                    }
                }
                // While the user is still locked, GServices cannot be read yet.
                if (!checkedElsewhere && !readable) {
                    return null
                }
            }
            return try {
                val query = ValueQuery(27, this, name)
                val value = try {
                    query.execute()
                } catch (e: SecurityException) {
                    // The retry runs with this process's identity; the finally restores the
                    // caller's identity even if the retry throws.
                    val callingIdentity = Binder.clearCallingIdentity()
                    try {
                        query.execute()
                    } finally {
                        Binder.restoreCallingIdentity(callingIdentity)
                    }
                }
                value as String?
            } catch (e: IllegalStateException) {
                null
            } catch (e: SecurityException) {
                null
            } catch (e: NullPointerException) {
                null
            }
        }
        return null
    }

    /**
     * Passes the platform form of the sample's crypto info. The offset is always 0, so data must
     * start at the beginning of the buffer, as in queueInputBuffer below.
     */
    override fun queueSecureInputBuffer(index: Int, cryptoInfo: SampleCryptoInfo, presentationTimeUs: Long, flags: Int) {
        (b as MediaCodec).queueSecureInputBuffer(index, 0, cryptoInfo.platformInfo, presentationTimeUs, flags)
    }

    /**
     * Parses one PAT section and registers a PMT reader on each listed PID that has none yet,
     * counting each new one in remainingPmts. Sections whose first byte is non-zero, or whose
     * syntax bit is clear, are ignored.
     */
    override fun consume(sectionData: ParsableBytes) {
        val streamReader = c as TransportStreamReader
        val sparseArray = streamReader.readers
        val bits = b as ParsableBits
        if ((sectionData.readUnsignedByte() != 0 || (sectionData.readUnsignedByte() and 128) == 0)) {
            return
        }
        // Skips the rest of the header: the second length byte, the two-byte stream id, the
        // version byte and the two section-number bytes.
        sectionData.skipBytes(6)
        // Every entry is four bytes, so 12 bytes left give three entries. A trailing partial entry
        // is dropped by the division.
        val programCount = sectionData.bytesLeft() / 4
        for (i in 0 until programCount) {
            sectionData.readBytes(bits.data, 0, 4)
            bits.setPosition(0)
            // Entry layout: a 16-bit program number, 3 reserved bits, then a 13-bit PID.
            val programNumber = bits.readBits(16)
            bits.skipBits(3)
            // Program 0 names the network PID, which gets no PMT reader, so its 13 bits are
            // skipped.
            if (programNumber != 0) {
                val pid = bits.readBits(13)
                // A PID already mapped keeps its reader and is not counted again, so duplicate
                // entries do not raise remainingPmts.
                if (sparseArray[pid] == null) {
                    sparseArray.put(pid, SectionReaderAdapter(PmtReader(streamReader, pid)))
                    streamReader.remainingPmts++
                }
            } else {
                bits.skipBits(13)
            }
        }
        // Outside mode 2, the reader on PID 0 removes itself, so only the first PAT is processed.
        if (streamReader.mode != 2) {
            sparseArray.remove(0)
        }
    }

    override fun setUp(timestampAdjuster: TimestampAdjust, output: OutputSink, idSource: TrackIdSource) {
    }

    /**
     * Wraps the delegate's parser in a kind-28 instance carrying list c, so its parse() can narrow
     * each manifest to that list.
     */
    override fun createPlaylistParser(): StreamParser {
        val factory = b as PlaylistParserFactory
        return c0_2(28, factory.createPlaylistParser(), c as List<*>?)
    }

    override fun queueInputBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        (b as MediaCodec).queueInputBuffer(index, 0, size, presentationTimeUs, flags)
    }

    override fun dequeueInputBufferIndex(): Int {
        return (b as MediaCodec).dequeueInputBuffer(0L)
    }

    /**
     * Non-blocking dequeue that hides INFO_OUTPUT_BUFFERS_CHANGED by polling again. Other negative
     * codes, such as INFO_TRY_AGAIN_LATER or INFO_OUTPUT_FORMAT_CHANGED, reach the caller.
     */
    override fun dequeueOutputBufferIndex(bufferInfo: MediaCodec.BufferInfo): Int {
        var index = 0
        do {
            index = (b as MediaCodec).dequeueOutputBuffer(bufferInfo, 0L)
        } while (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        return index
    }

    @Throws(IOException::class)
    override fun parse(uri: Uri, stream: SourceStream): Any? {
        // Kind-28 parse delegates to the wrapped parser, then returns a copy limited to list c
        // when the list has entries. A null or empty list returns the manifest unchanged.
        val manifest = (b as StreamParser).parse(uri, stream) as CopyableManifest
        val list = c as List<*>?
        return if (!list.isNullOrEmpty()) manifest.copy(list) as CopyableManifest else manifest
    }

    override fun createMediaPlaylistParser(masterPlaylist: MasterPlaylist, previousPlaylist: LevelPlaylist): StreamParser {
        val factory = b as PlaylistParserFactory
        return c0_2(28, factory.createMediaPlaylistParser(masterPlaylist, previousPlaylist), c as List<*>?)
    }

    override fun flush() {
        (b as MediaCodec).flush()
    }

    override fun detachOutputSurface() {
        (b as MediaCodec).detachOutputSurface()
    }

    override fun getInputBuffer(index: Int): ByteBuffer? {
        return (b as MediaCodec).getInputBuffer(index)
    }

    override fun getOutputBuffer(index: Int): ByteBuffer? {
        return (b as MediaCodec).getOutputBuffer(index)
    }

    override fun getOutputFormat(): MediaFormat {
        return (b as MediaCodec).outputFormat
    }

    /** Looks for the pack header whose SCR lies closest to [targetTimestamp]. */
    @Throws(IOException::class)
    override fun searchTimestamp(extractorInput: ExtractorSource, targetTimestamp: Long): SearchResult {
        // Peeks at most 20000 bytes from the current position without consuming them, then scans
        // for pack start codes (442). The first SCR above the target returns -1 with that time if
        // no earlier SCR was seen, or else 0 at the previous SCR's offset. An SCR at or under the
        // target but within 100000 µs of it returns 0 at the current offset. If the window ends
        // first, -2 reports the last SCR time and the end of its pack. With no SCR at all, the
        // result is NO_RESULT.
        val position = extractorInput.position
        val bytesToSearch = ((extractorInput.length - position).coerceAtMost(20000L)).toInt()
        val input = c as ParsableBytes
        input.resetSize(bytesToSearch)
        extractorInput.peekFully(input.data, 0, bytesToSearch)
        var lastPackEnd = -1
        var lastScrPosition = -1
        var lastScrTimeUs = C.TIME_UNSET
        while (input.bytesLeft() >= 4) {
            // Not a pack start, so advance one byte; this finds start codes at any alignment.
            if (StartCodes.peekInt(input.data, input.offset) != 442) {
                input.skipBytes(1)
            } else {
                input.skipBytes(4)
                val scr = ScrReader.readScr(input)
                // A pack whose SCR reads as TIME_UNSET gives no time but is still stepped over
                // below.
                if (scr != C.TIME_UNSET) {
                    val timeUs = (b as TimestampAdjust).adjustTsTimestamp(scr)
                    if (timeUs > targetTimestamp) {
                        return if (lastScrTimeUs == C.TIME_UNSET) {
                            SearchResult(-1, timeUs, position)
                        } else {
                            SearchResult(0, C.TIME_UNSET, position + lastScrPosition)
                        }
                    }
                    // Example: with target 5,000,000, an SCR of 4,800,000 gives 4,900,000 and is
                    // only recorded. A later 4,950,000 gives 5,050,000 and returns here.
                    if (timeUs + 100000L > targetTimestamp) {
                        return SearchResult(0, C.TIME_UNSET, position + input.offset)
                    }
                    // Remembers where this SCR was read, so a later overshoot can point back to
                    // it.
                    lastScrPosition = input.offset
                    lastScrTimeUs = timeUs
                }
                val limit = input.limit
                // Any truncated part of a pack moves the offset to the limit, which ends the outer
                // loop with lastPackEnd at the window's end.
                if (input.bytesLeft() < 10) {
                    input.setPosition(limit)
                } else {
                    // Skips nine bytes; the low three bits of the next byte then give the stuffing
                    // length, from 0 to 7 bytes.
                    input.skipBytes(9)
                    val packStuffingLength = input.readUnsignedByte() and 7
                    if (input.bytesLeft() < packStuffingLength) {
                        input.setPosition(limit)
                    } else {
                        input.skipBytes(packStuffingLength)
                        if (input.bytesLeft() >= 4) {
                            // An optional 443 header right after the pack is skipped using its
                            // 16-bit length.
                            if (StartCodes.peekInt(input.data, input.offset) == 443) {
                                input.skipBytes(4)
                                val headerLength = input.readUnsignedShort()
                                if (input.bytesLeft() < headerLength) {
                                    input.setPosition(limit)
                                } else {
                                    input.skipBytes(headerLength)
                                }
                            }
                            // Following packets are skipped by their 16-bit lengths. The loop
                            // stops at the next pack (442), at 441, or at bytes that are not a 00
                            // 00 01 prefix. A length running past the window is clamped to the
                            // limit.
                            while (input.bytesLeft() >= 4) {
                                val startCode = StartCodes.peekInt(input.data, input.offset)
                                if (startCode != 442 && startCode != 441 && startCode ushr 8 == 1) {
                                    input.skipBytes(4)
                                    if (input.bytesLeft() < 2) {
                                        input.setPosition(limit)
                                        break
                                    } else {
                                        val packetLength = input.readUnsignedShort()
                                        input.setPosition(Math.min(input.limit, input.offset + packetLength))
                                        continue
                                    }
                                } else break
                            }
                        } else {
                            input.setPosition(limit)
                        }
                    }
                }
                // Marks where this pack's content ended, for the -2 result.
                lastPackEnd = input.offset
            }
        }
        return if (lastScrTimeUs != C.TIME_UNSET) SearchResult(-2, lastScrTimeUs, position + lastPackEnd) else SearchResult.NO_RESULT
    }

    /**
     * Kind 25: a cancellation cancels the future in c, and checkState throws if it could not be
     * cancelled. Any other failure completes b with null, just like success. Other kinds require a
     * cancellation, throwing otherwise, then report code 1 with the surface to the consumer.
     */
    override fun onFailure(throwable: Throwable?) {
        when (a) {
            25 -> {
                if (throwable is RequestCancelledException) {
                    Preconditions.checkState((c as com.google.common.util.concurrent.ListenableFuture<*>).cancel(false))
                } else {
                    Preconditions.checkState((b as androidx.concurrent.futures.CallbackToFutureAdapter.Completer<Any?>).set(null))
                }
            }
            else -> {
                Preconditions.checkState(throwable is RequestCancelledException, "Camera surface session should only fail with request cancellation. Instead failed due to:\n$throwable")
                val consumer = b as ResultConsumer
                val surface = c as Surface
                consumer.accept(SurfaceResult(1, surface))
            }
        }
    }

    /**
     * Returns the buffer without rendering it; releaseOutputBuffer below renders at the given
     * timestamp instead.
     */
    override fun skipOutputBuffer(index: Int) {
        (b as MediaCodec).releaseOutputBuffer(index, false)
    }

    /**
     * Takes the sequencer mutex and keeps it only if this call moved the state from PENDING to
     * CREATING; release() unlocks it once it finds CREATING. From any other state the lock is
     * given back at once, so later calls pass straight through.
     */
    suspend fun n() {
        val sequencer = b as Sequencer
        sequencer.mutex.lock()
        if (!(c as StateRef).compareAndSet(AnimNode.PENDING, AnimNode.CREATING)) {
            sequencer.mutex.unlock(null)
        }
    }

    /**
     * The listener is wrapped in a FrameRenderedCallback tied to this adapter and is called on
     * handler.
     */
    override fun setOnFrameRenderedListener(listener: FrameRenderedListener, handler: Handler?) {
        (b as MediaCodec).setOnFrameRenderedListener(FrameRenderedCallback(this, listener, 1), handler)
    }

    /**
     * Removes the completion source from the pending set under the shared lock, whatever the
     * task's outcome.
     */
    override fun onComplete(task: Task<Any?>) {
        val timeoutTasks = b as TimeoutTasks
        val source = c as TaskCompletionSource<*>
        synchronized(timeoutTasks.lock) {
            timeoutTasks.pending.remove(source)
        }
    }

    /**
     * Forwards to the callback in b, matching how kind 17 reports errors from onSuccess.
     */
    override fun onError(exception: Exception?) {
        (b as ResultCallback).onError(exception)
    }

    /**
     * Empties the scratch buffer so no bytes from before the seek are reused.
     */
    override fun onSeekFinished() {
        val buffer = c as ParsableBytes
        val empty = Utils.EMPTY_BYTES
        buffer.resetData(empty, empty.size)
    }

    /**
     * Kind 17 builds the storage cipher from the authenticated cipher. Any failure goes to
     * onError, and success is reported only after the cipher is in place. Kind 25 completes b with
     * null. Other kinds report code 0 with the surface.
     */
    override fun onSuccess(value: Any?) {
        when (a) {
            17 -> {
                val result = value as BiometricPrompt.AuthenticationResult
                val callback = b as ResultCallback
                try {
                    val cipherSession = c as BiometricCipherSession
                    val cipher = result.cryptoObject.cipher
                    cipherSession.storageCipher = cipherSession.cipherFactory.create(cipherSession.target, cipher)
                } catch (e: Exception) {
                    callback.onError(e)
                    return
                }
                callback.onSuccess(null)
            }
            25 -> {
                Preconditions.checkState((b as androidx.concurrent.futures.CallbackToFutureAdapter.Completer<Any?>).set(null))
            }
            else -> {
                val consumer = b as ResultConsumer
                val surface = c as Surface
                consumer.accept(SurfaceResult(0, surface))
            }
        }
    }

    override fun subscribeToVendorParameters(arrayList: ArrayList<*>) {
        @Suppress("UNCHECKED_CAST")
        (b as MediaCodec).subscribeToVendorParameters(arrayList as List<String>)
    }

    /**
     * Both the key size and the variant must be set first; the key size is checked first, and the
     * exception names whichever is missing.
     */
    @Throws(GeneralSecurityException::class)
    fun buildAesParams(): AesParams {
        val keySize = b as Int? ?: throw GeneralSecurityException("Key size is not set")
        val variant = c as AesVariant? ?: throw GeneralSecurityException("Variant is not set")
        return AesParams(keySize, variant)
    }

    override fun unsubscribeFromVendorParameters(arrayList: ArrayList<*>) {
        @Suppress("UNCHECKED_CAST")
        (b as MediaCodec).unsubscribeFromVendorParameters(arrayList as List<String>)
    }

    /**
     * Kind 10 marks creation done and unlocks b's mutex only if n() left the state at CREATING, so
     * it never releases a lock that n() did not keep. Other kinds release the codec. stop() runs
     * only on SDK 30 to 32, and the finally unregisters the loudness helper and releases the codec
     * even if stop() throws.
     */
    override fun release() {
        when (a) {
            10 -> {
                if ((c as StateRef).getAndSet(AnimNode.CREATED) === AnimNode.CREATING) {
                    (b as Sequencer).mutex.unlock(null)
                }
            }
            else -> {
                val codec = b as MediaCodec
                val loudnessHelper = c as LoudnessHelper?
                try {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= Build.VERSION_CODES.R && sdk < Build.VERSION_CODES.TIRAMISU) {
                        codec.stop()
                    }
                } finally {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && loudnessHelper != null) {
                        loudnessHelper.unregister(codec)
                    }
                    codec.release()
                }
            }
        }
    }

    override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
        (b as MediaCodec).releaseOutputBuffer(index, renderTimestampNs)
    }

    override fun setOutputSurface(surface: Surface) {
        (b as MediaCodec).setOutputSurface(surface)
    }

    override fun setParameters(bundle: Bundle) {
        (b as MediaCodec).setParameters(bundle)
    }

    override fun setVideoScalingMode(mode: Int) {
        (b as MediaCodec).setVideoScalingMode(mode)
    }

    /**
     * Kinds 22 and 24 print their two fields; other kinds use the default identity string.
     */
    override fun toString(): String {
        return when (a) {
            22 -> "Bounds{lower=${b} upper=${c}}"
            24 -> "OutputFileOptions{mFile=${b}, mContentResolver=null, mSaveCollection=null, mContentValues=null, mOutputStream=null, mMetadata=${c}}"
            else -> super.toString()
        }
    }

    /**
     * Result 0 means a typeface was delivered; any other code goes to FailureTask with that code.
     * Both paths run through the executor in c rather than the calling thread.
     */
    fun onTypefaceResult(typefaceResult: TypefaceResult) {
        val executor = c as CallbackExecutor
        val callback = b as FontCallback
        val resultCode = typefaceResult.result
        if (resultCode == 0) {
            val typeface: Typeface = typefaceResult.typeface
            executor.execute(e0_2(2, callback, typeface))
            return
        }
        executor.execute(FailureTask(callback, resultCode))
    }

    /**
     * On SDK 28 and newer the manager gets the executor from threads; older versions get its
     * handler. The trace section named after the camera id is closed in finally, even when opening
     * throws.
     */
    @Throws(CameraAccessException::class)
    fun openCamera(cameraId: String, callback: CameraDevice.StateCallback) {
        val threads = c as CameraThreads
        val manager = (b as ServiceProvider).get() as CameraManager?
        val sectionName = CameraIds.traceName(cameraId) + "#openCamera"
        try {
            Trace.beginSection(sectionName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val cameraManager = manager!!
                val executor = threads.executor.value as Executor
                cameraManager.openCamera(cameraId, executor, callback)
            } else {
                manager!!.openCamera(cameraId, callback, threads.handler())
            }
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Reads the animation config from source (a kind-19 asset or a file), stores a new
     * AnimationConfig in b and updates the player's frame rate. If no "vapc" box appears before
     * the data ends, a default config with defaultMode and fps is used and true is returned.
     * Otherwise the box's JSON must have info.v equal to 2 plus all listed fields. Any missing
     * part makes the result false, but the partly filled config is still kept. A positive fps
     * argument always overrides the JSON value.
     */
    @Throws(IOException::class, JSONException::class)
    fun parseConfig(source: c0_2, defaultMode: Int, fps: Int): Boolean {
        val controller = c as AnimationPlayer
        val config = AnimationConfig()
        b = config
        when (source.a) {
            // Asset sources are already open; file sources open a RandomAccessFile here and keep
            // it in source.b for read().
            19 -> {
            }
            else -> source.b = RandomAccessFile(source.c as File, "r")
        }
        val header = ByteArray(8)
        var valid: Boolean
        var box: BoxHeader?
        // Walks the top-level boxes until the "vapc" config box is found.
        while (true) {
            val read = source.read(header, 8)
            valid = true
            if (read != 8) {
                box = null
                break
            }
            box = BoxHeader()
            // Big-endian 32-bit box length that includes the 8-byte header. For example, bytes 00
            // 00 01 00 give 256, so a non-matching box is skipped by 248 bytes.
            box.length = ((header[0].toInt() and 0xff) shl 24) or ((header[1].toInt() and 0xff) shl 16) or
                ((header[2].toInt() and 0xff) shl 8) or (header[3].toInt() and 0xff)
            val charset = Charset.forName("US-ASCII")
            if ("vapc" == String(header, 4, 4, charset)) {
                break
            }
            val skip = box.length - 8L
            when (source.a) {
                19 -> (source.c as AssetManager.AssetInputStream).skip(skip)
                else -> (source.b as RandomAccessFile?)?.skipBytes(skip.toInt())
            }
        }
        // A short header read means the data ended without a config box.
        if (box == null) {
            when (source.a) {
                19 -> (source.c as AssetManager.AssetInputStream).close()
                else -> (source.b as RandomAccessFile?)?.close()
            }
            config.usesDefault = true
            config.defaultMode = defaultMode
            config.fps = fps
            val decoder = controller.videoDecoder
            if (decoder != null) {
                val clock = decoder.frameTimer
                if (fps > 0) {
                    // Frame interval in microseconds: fps 25 gives 40000. An fps of 0 or less
                    // leaves the decoder clock unchanged.
                    clock.intervalUs = 1000000L / fps
                }
            }
            controller.fps = fps
            return true
        }
        // The body length excludes the header. It must be non-negative and fit in the bytes still
        // available, or the source is closed and IOException is thrown. For assets, available() is
        // the stream's own estimate.
        val length = box.length - 8
        val remaining = when (source.a) {
            19 -> (source.c as AssetManager.AssetInputStream).available().toLong()
            else -> (source.b as RandomAccessFile?)?.let { it.length() - it.filePointer } ?: 0L
        }
        if (length < 0 || length.toLong() > remaining) {
            when (source.a) {
                19 -> (source.c as AssetManager.AssetInputStream).close()
                else -> (source.b as RandomAccessFile?)?.close()
            }
            throw IOException("Invalid vapc box length: ${box.length}")
        }
        val body = ByteArray(length)
        source.read(body, length)
        when (source.a) {
            19 -> (source.c as AssetManager.AssetInputStream).close()
            else -> (source.b as RandomAccessFile?)?.close()
        }
        val charset = Charset.forName("UTF-8")
        val text = String(body, 0, length, charset)
        // Text that is not a JSON object throws JSONException here, outside the try below, after
        // the source has already been closed.
        val json = JSONObject(text)
        config.json = json
        try {
            val info = json.getJSONObject("info")
            val version = info.getInt("v")
            // Only version 2 is read; any other version leaves the fields unset and the result
            // false.
            if (2 != version) {
                valid = false
            } else {
                config.frames = info.getInt("f")
                config.width = info.getInt("w")
                config.height = info.getInt("h")
                config.videoWidth = info.getInt("videoW")
                config.videoHeight = info.getInt("videoH")
                config.orientation = info.getInt("orien")
                config.fps = info.getInt("fps")
                config.isVapx = info.getInt("isVapx") == 1
                // Both frame rectangles are read as four integers each. A missing array or entry
                // throws JSONException, which the catch turns into false.
                val alphaFrame = info.getJSONArray("aFrame")
                if (alphaFrame != null) {
                    config.alphaFrame = FrameRect(alphaFrame.getInt(0), alphaFrame.getInt(1), alphaFrame.getInt(2), alphaFrame.getInt(3))
                    val rgbFrame = info.getJSONArray("rgbFrame")
                    if (rgbFrame != null) {
                        config.rgbFrame = FrameRect(rgbFrame.getInt(0), rgbFrame.getInt(1), rgbFrame.getInt(2), rgbFrame.getInt(3))
                    } else {
                        valid = false
                    }
                } else {
                    valid = false
                }
            }
        } catch (e: JSONException) {
            valid = false
        }
        // A caller fps above zero wins over the JSON value. For example, fps 30 with JSON fps 24
        // gives a 33333 µs interval.
        if (fps > 0) {
            config.fps = fps
        }
        val frameRate = config.fps
        val decoder = controller.videoDecoder
        if (decoder != null) {
            val clock = decoder.frameTimer
            if (frameRate > 0) {
                clock.intervalUs = 1000000L / frameRate
            }
        }
        controller.fps = frameRate
        return valid
    }

    /**
     * Kind 19 reads from the asset stream. File sources read from the RandomAccessFile and return
     * -1 if parseConfig has not opened it yet. Fewer than length bytes may come back.
     */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, length: Int): Int {
        return when (a) {
            19 -> (c as AssetManager.AssetInputStream).read(buffer, 0, length)
            else -> (b as RandomAccessFile?)?.read(buffer, 0, length) ?: -1
        }
    }

    /**
     * An asset descriptor with a negative declared length, meaning unknown, hands the whole
     * descriptor to the extractor; otherwise only its offset range is used. File sources pass the
     * path.
     */
    @Throws(IOException::class)
    fun setDataSource(extractor: MediaExtractor) {
        when (a) {
            19 -> {
                val descriptor = b as AssetFileDescriptor
                if (descriptor.declaredLength < 0L) {
                    extractor.setDataSource(descriptor.fileDescriptor)
                } else {
                    extractor.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.declaredLength)
                }
            }
            else -> extractor.setDataSource((c as File).toString())
        }
    }

    /**
     * Accepts only 16- or 32-byte keys and stores the size in b for buildAesParams. Any other size
     * throws before b changes.
     */
    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(keySize: Int) {
        if (keySize != 16 && keySize != 32) {
            throw InvalidAlgorithmParameterException(
                String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", keySize)
            )
        }
        b = keySize
    }
}

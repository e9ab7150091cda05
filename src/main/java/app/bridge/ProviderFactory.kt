/*
 * Acts as a no-argument supplier whose selector picks what invoke returns. The choices are new
 * codec and helper instances, EGL contexts, fixed constants and MIME lists, prebuilt
 * stream-combination lists, a map of codec tables keyed by usage, or a set of bit indices read
 * from a system property. Each invoke recomputes its value, so branches that construct objects
 * return a new instance on every call. The selector is fixed at construction; unlisted selectors,
 * including the 27 set by the QuirkSource constructor, take the property branch.
 */
package app.bridge

import android.opengl.EGL14
import android.os.Build
import cameraimpl.StreamCombination
import cameraimpl.StreamDefaults
import cameraimpl.StreamSize
import cameraimpl.StreamType
import codecs.CodecEntryBuilder
import codecs.CodecMimes
import codecs.CodecTable
import codecs.CodecTableBuilder
import com.cloudwebrtc.webrtc.utils.EglUtils
import com.example.flutter_pag_plugin.DataLoadHelper
import com.weldelix.zalrelin_cloud.rtc.AudioRenderer
import com.weldelix.zalrelin_cloud.rtc.ZalrelinClientPlugin
import com.weldelix.zalrelin_cloud.rtc.GxNsNative
import com.weldelix.zalrelin_cloud.rtc.GxNsStudio
import com.weldelix.zalrelin_cloud.rtc.Visualizer
import combos.CombinationTables
import deviceapi.DeviceApiCodec
import hostapi.HostApiCodec
import mediaapi.MediaApiCodec
import mediaformats.FormatAction
import mediaformats.FormatCodec
import org.webrtc.EglBase14
import playerapi.PlayerApiCodec
import quirks.QuirkSettings
import quirks.QuirkSource
import rtcapi.RtcApiCodec
import sessionapi.SessionApiCodec
import streamconfig.StreamConfigs
import support.CodecUsage
import surfacesteps.CombinationSteps
import java.util.ArrayList
import java.util.BitSet
import java.util.LinkedHashMap
import kotlin.random.Random

class ProviderFactory(val selector: Int) : () -> Any? {

    /**
     * The source argument is ignored, and selector 27 has no case of its own, so it reaches the
     * else branch.
     */
    constructor(source: QuirkSource) : this(27)

    override fun invoke(): Any? {
        return when (selector) {
            // The comparison is exact, so a brand that differs only in letter case gives false.
            26 -> Build.BRAND == "google"
            4 -> QuirkSettings()
            20 -> FormatCodec()
            17 -> DeviceApiCodec()
            24 -> {
                // Starts with two single-stream PRIV combinations, 1080p and then 720p. It then
                // appends the combinations that CombinationTables.pairsOf builds for each size
                // pair, and the returned list keeps this order.
                val list = ArrayList<StreamCombination>()
                val first = StreamCombination()
                val priv = StreamType.PRIV
                val size1080 = StreamSize.S1080P_16_9
                val option = StreamDefaults.DEFAULT_USE
                first.addConfig(StreamConfigs.create(priv, size1080, option))
                list.add(first)
                val second = StreamCombination()
                val size720 = StreamSize.S720P_16_9
                second.addConfig(StreamConfigs.create(priv, size720, option))
                list.add(second)
                val maximum = StreamSize.MAXIMUM_16_9
                list.addAll(CombinationTables.pairsOf(size1080, maximum))
                val uhd = StreamSize.UHD
                list.addAll(CombinationTables.pairsOf(size1080, uhd))
                list.addAll(CombinationTables.pairsOf(size1080, StreamSize.S1440P_16_9))
                list.addAll(CombinationTables.pairsOf(size1080, size1080))
                list.addAll(CombinationTables.pairsOf(size720, maximum))
                list.addAll(CombinationTables.pairsOf(size720, uhd))
                list.addAll(CombinationTables.pairsOf(size720, size1080))
                val xVga = StreamSize.X_VGA
                val maximum43 = StreamSize.MAXIMUM_4_3
                list.addAll(CombinationTables.pairsOf(xVga, maximum43))
                list.addAll(CombinationTables.pairsOf(StreamSize.S1080P_4_3, maximum43))
                list
            }
            0 -> BridgeState()
            // The EGL context current on the calling thread, or EGL_NO_CONTEXT when none is
            // current.
            1 -> EGL14.eglGetCurrentContext()
            // Null when the root EGL context is missing or is not an EglBase14 context.
            2 -> (EglUtils.getRootEglBaseContext() as? EglBase14.Context)?.rawContext
            3 -> 33554432
            5 -> HostApiCodec()
            6 -> DataLoadHelper.c()
            7 -> AudioRenderer.initialValue()
            8 -> ZalrelinClientPlugin.initialValue()
            9 -> GxNsNative.initialValue()
            10 -> GxNsStudio.initialValue()
            11 -> Visualizer.initialValue()
            12 -> PlayerApiCodec()
            13 -> RtcApiCodec()
            // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives 65536 to
            // 2147483647, which is Int.MAX_VALUE, and the sum cannot overflow.
            14 -> Random.nextInt(2147418112) + 65536
            // Selectors 15 and 16 both return a new SessionApiCodec, just as 18 and 19 both return
            // a new MediaApiCodec.
            15 -> SessionApiCodec()
            16 -> SessionApiCodec()
            18 -> MediaApiCodec()
            19 -> MediaApiCodec()
            21 -> {
                // Builds six codec tables and pairs each with its CodecUsage. Each table comes
                // from an entries map keyed by index 0 and sometimes 1, and every index holds a
                // LinkedHashMap filled through a CodecEntryBuilder.
                val firstBuilder = CodecTableBuilder()
                val configure = FormatAction(4)
                val fullEntries = firstBuilder.entries
                val fullFirst = fullEntries.getOrPut(0) { LinkedHashMap() }
                // Index 0 of the full-media table is filled by FormatAction(4) rather than by an
                // explicit MIME list.
                configure.invoke(CodecEntryBuilder(0, fullFirst))
                val fullSecond = fullEntries.getOrPut(1) { LinkedHashMap() }
                val fullVideo = CodecEntryBuilder(1, fullSecond)
                // Index 1 of this table lists VP8 ahead of CodecMimes.VIDEO_MAIN.
                val fullVideoMimes = arrayListOf("video/x-vnd.on2.vp8", CodecMimes.VIDEO_MAIN)
                fullVideo.add(fullVideoMimes, CodecMimes.videoDefaults())
                val full = Pair(CodecUsage.FULL_MEDIA, CodecTable(fullEntries))

                val audioSetEntries = CodecTableBuilder().entries
                val audioSetFirst = audioSetEntries.getOrPut(0) { LinkedHashMap() }
                val audioSetAudio = CodecEntryBuilder(0, audioSetFirst)
                // The audio set lists three MIME types; the audio pair below keeps only the first
                // two.
                val audioSetMimes = arrayListOf(CodecMimes.AUDIO_MAIN, CodecMimes.AUDIO_ALT, CodecMimes.AUDIO_FALLBACK)
                audioSetAudio.add(audioSetMimes, CodecMimes.audioDefaults())
                val audioSet = Pair(CodecUsage.AUDIO_SET, CodecTable(audioSetEntries))

                val audioVideoEntries = CodecTableBuilder().entries
                val audioVideoFirst = audioVideoEntries.getOrPut(0) { LinkedHashMap() }
                val audioVideoAudio = CodecEntryBuilder(0, audioVideoFirst)
                val audioVideoMimes = arrayListOf(CodecMimes.AUDIO_MAIN, CodecMimes.AUDIO_ALT, CodecMimes.AUDIO_FALLBACK)
                audioVideoAudio.add(audioVideoMimes, CodecMimes.audioDefaults())
                val audioVideoSecond = audioVideoEntries.getOrPut(1) { LinkedHashMap() }
                val audioVideoVideo = CodecEntryBuilder(1, audioVideoSecond)
                // The audio-video table repeats the audio-set list at index 0 and adds only
                // VIDEO_MAIN at index 1.
                audioVideoVideo.add(listOf(CodecMimes.VIDEO_MAIN), CodecMimes.videoDefaults())
                val audioVideo = Pair(CodecUsage.AUDIO_VIDEO_SET, CodecTable(audioVideoEntries))

                val audioPairEntries = CodecTableBuilder().entries
                val audioPairFirst = audioPairEntries.getOrPut(0) { LinkedHashMap() }
                val audioPairAudio = CodecEntryBuilder(0, audioPairFirst)
                val audioPairMimes = arrayListOf(CodecMimes.AUDIO_MAIN, CodecMimes.AUDIO_ALT)
                audioPairAudio.add(audioPairMimes, CodecMimes.audioDefaults())
                val audioPair = Pair(CodecUsage.AUDIO_PAIR, CodecTable(audioPairEntries))

                val singleEntries = CodecTableBuilder().entries
                val singleFirst = singleEntries.getOrPut(0) { LinkedHashMap() }
                val singleAudio = CodecEntryBuilder(0, singleFirst)
                val singleMime = CodecMimes.AUDIO_ONLY_MIME
                singleAudio.add(listOf(singleMime), CodecMimes.audioDefaults())
                val single = Pair(CodecUsage.SINGLE_AUDIO, CodecTable(singleEntries))

                // The fallback table holds the same single MIME as the single-audio table, but as
                // a separate table instance.
                val fallbackEntries = CodecTableBuilder().entries
                val fallbackFirst = fallbackEntries.getOrPut(0) { LinkedHashMap() }
                CodecEntryBuilder(0, fallbackFirst).add(listOf(singleMime), CodecMimes.audioDefaults())

                // mapOf keeps this insertion order when iterated.
                mapOf(
                    full,
                    audioSet,
                    audioVideo,
                    audioPair,
                    single,
                    Pair(CodecUsage.FALLBACK_AUDIO, CodecTable(fallbackEntries))
                )
            }
            22 -> arrayListOf("audio/mp4a-latm", "audio/3gpp", "audio/amr-wb")
            23 -> arrayListOf("audio/vorbis", CodecMimes.AUDIO_EXTRA)
            25 -> {
                // Builds four combinations. The first gets PRIV 1080p, passed to
                // CombinationSteps.addConfigs along with further PRIV 1080p arguments. The one
                // returned by CombinationSteps.addAndNext gets PRIV 1080p and 1440p, the third
                // gets PRIV 1080p and UHD, and the fourth gets PRIV 1080p plus a YUV 1080p config
                // passed to addConfigs.
                val list = ArrayList<StreamCombination>()
                val first = StreamCombination()
                val priv = StreamType.PRIV
                val size1080 = StreamSize.S1080P_16_9
                val option = StreamDefaults.DEFAULT_USE
                CombinationSteps.addConfigs(first, StreamConfigs.create(priv, size1080, option), priv, size1080, option)
                val second = CombinationSteps.addAndNext(list, first)
                second.addConfig(StreamConfigs.create(priv, size1080, option))
                second.addConfig(StreamConfigs.create(priv, StreamSize.S1440P_16_9, option))
                list.add(second)
                val third = StreamCombination()
                third.addConfig(StreamConfigs.create(priv, size1080, option))
                third.addConfig(StreamConfigs.create(priv, StreamSize.UHD, option))
                list.add(third)
                val fourth = StreamCombination()
                fourth.addConfig(StreamConfigs.create(priv, size1080, option))
                CombinationSteps.addConfigs(fourth, StreamConfigs.create(StreamType.YUV, size1080, option), priv, size1080, option)
                list.add(fourth)
                list
            }
            else -> {
                var alias = ""
                try {
                    // android.os.SystemProperties is not part of the public SDK, so its get(key,
                    // default) is called through reflection.
                    val c = Class.forName("android.os.SystemProperties")
                    val get = c.getMethod("get", String::class.java, String::class.java)
                    alias = get.invoke(
                        c,
                        "ro.build.backported_fixes.alias_bitset.long_list",
                        ""
                    ) as String
                } catch (e: Exception) {
                    // The list stays empty when the property can't be read.
                }
                val elements = buildList {
                    // Each comma-separated item becomes one long, so "5,1" gives [5, 1]. Parsing
                    // stops at the first bad item, so "5,x,1" keeps only [5].
                    for (item in alias.split(',')) {
                        try {
                            add(item.toLong())
                        } catch (e: NumberFormatException) {
                            break // Stop parsing at the first non-long.
                        }
                    }
                }

                // Long n covers bits 64n to 64n+63, lowest bit first, so [5, 1] sets bits 0 and 2
                // (5 is binary 101) and bit 64.
                val bitSet = BitSet.valueOf(elements.toLongArray())
                // size() counts allocated bits, not set bits. Because valueOf ignores trailing
                // zero longs, it is 0 only when no nonzero long was parsed; otherwise it is a
                // multiple of 64, used here as the set's capacity hint.
                val size = bitSet.size()
                if (size != 0) {
                    buildSet(size) {
                        var i = 0
                        // Walks the set bits upward from 0, and nextSetBit returns -1 once none
                        // remain, which ends the loop; with bits 0, 2 and 64 set, i goes 0, 2, 64,
                        // then -1.
                        while (i >= 0) {
                            if (bitSet.get(i)) {
                                add(i)
                            }
                            if (i == Integer.MAX_VALUE) {
                                break // or iteration is endless
                            }
                            i = bitSet.nextSetBit(i + 1)
                        }
                    }
                } else {
                    emptySet<Int>()
                }
            }
        }
    }
}

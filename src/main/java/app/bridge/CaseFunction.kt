/*
 * Acts as a one-argument function whose integer kind picks a fixed constant, a cast of the
 * argument, or a forward of the argument to one of several engine, plugin and callback handlers.
 * Unlike CallbackDispatch it captures no target, so each branch works only on its argument or on
 * static members.
 */
package app.bridge

import com.mivono.user.gc_streaming.DeviceGuard
import com.weldelix.zalrelin_cloud.music.MusicMixerEngine
import com.weldelix.zalrelin_cloud.rtc.ZalrelinClientPlugin
import com.weldelix.zalrelin_cloud.rtc.GxNsPack
import com.weldelix.zalrelin_cloud.rtc.GxOtherAppAudioMonitor
import com.weldelix.zalrelin_cloud.rtc.OtherAppAudioPolicy
import com.obmefen.flutter_callkit_incoming.Utils
import java.lang.ref.WeakReference

class CaseFunction(@JvmField val kind: Int) : (Any?) -> Any? {

    constructor(owner: a7.g2_2, kind: Int) : this(kind)

    override operator fun invoke(p0: Any?): Any? = when (kind) {
            0 -> true

            1 -> Unit

            2 -> Unit

            3 -> true

            4 -> H.f_2.b(p0)

            5 -> Unit

            6 -> p0 == null

            7 -> DeviceGuard.onByteValue(p0 as Byte?)

            8 -> p0 as? P7.z_2

            9 -> (p0 as L.U0_2).i

            10, 12, 13, 14,
            15 -> {
                // Kinds 10 and 12–15 share this branch: when d is set, c must be non-null or !!
                // throws NullPointerException, and the branch returns null either way.
                if ((p0 as a7.r2_2).d) {
                    a7.g2_2.a(p0.c!!)
                }
                null
            }

            11 -> Unit
            16 -> MusicMixerEngine.onTextResult(p0 as String)

            17 -> MusicMixerEngine.onFlagResult(p0 as Boolean?)

            18 -> ZalrelinClientPlugin.onTextResult(p0 as String)

            19 -> GxNsPack.onByteValue(p0 as Byte?)

            20 -> GxOtherAppAudioMonitor.onFlagResult(p0 as Boolean?)

            21 -> GxOtherAppAudioMonitor.onPlayer(p0 as OtherAppAudioPolicy.Player)

            22 -> Utils.a(p0 as WeakReference<*>)

            23 -> false

            24 -> true

            25 -> h0.i_2.b

            26, 27, 28 -> {
                (p0 as h7.O_2).c?.toString()
                Unit
            }
            else -> Unit
        }
}

/*
 * Acts on one received value according to an integer mode. Each branch casts the captured target
 * and the value to the types it expects, then releases, stores or forwards them. A mode paired
 * with the wrong target type fails with a ClassCastException.
 */
package app.effects

import a7.w2_2
import android.net.Uri
import android.view.Surface
import com.google.android.gms.internal.mlkit_vision_face_bundled.E5_2
import i0.K_2
import i0.X_2
import i0.e0_2
import i0.f0_2
import java.util.Objects

/** Consumer whose action on the received value depends on [mode] and the captured [target]. */
class TaggedConsumer(
    val target: Any,
    val mode: Int,
) : J0.a_2 {
    @Suppress("UNCHECKED_CAST")
    override fun accept(result: Any?) {
        // Any mode outside 0 to 5 falls to the last branch.
        when (mode) {
            0 -> (target as Surface).release()
            1 -> {
                val entry = target as w2_2
                entry.a.a.w(a7.a_2(3, entry, result as e0_2))
            }
            2 -> {
                val states = target as Map<d0.l, b0.o_2>
                val result_ = result as L.k_2
                for ((key, value) in states) {
                    // Each entry gets its own difference: the value's b minus the key's c(),
                    // before U.s_2.k and E5_2.c are applied.
                    val diff0 = result_.b - key.c()
                    // Mirrored outputs rotate the other way.
                    val difference = if (key.g()) -diff0 else diff0
                    val rotation = U.s_2.k(difference)
                    E5_2.c(b0.l(rotation, -1, 0, value))
                }
            }
            3 -> (target as R7.u_2).c(result as b3.j_2)
            4 -> (target as K_2).K = result as Uri
            // This branch writes the target into the received value, the reverse of mode 4.
            5 -> (result as f0_2.a_2).a = target as i0.x_2
            else -> {
                val bitmapFuture = target as X_2
                Objects.toString((result as L.j_2).b)
                bitmapFuture.e = null
                bitmapFuture.k.a(bitmapFuture.d)
                bitmapFuture.a()
            }
        }
    }
}

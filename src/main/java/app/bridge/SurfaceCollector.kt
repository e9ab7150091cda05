/*
 * Asks each deferrable surface for a future through c() and wraps each one with FutureUtils.wrap.
 * The wrapped futures are combined, in surface order, into one ListFuture built with false and
 * H5_2.a(), and collect returns the result of Z5_2.a on that combined future.
 */
package app.bridge

import androidx.camera.core.impl.DeferrableSurface
import com.google.android.gms.internal.mlkit_vision_face_bundled.H5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.Z5_2
import futureutil.FutureUtils
import futureutil.ListFuture

class SurfaceCollector(
    val surfaces: List<DeferrableSurface>
) {
    suspend fun collect(): Any? {
        val futures = surfaces.map { surface ->
            FutureUtils.wrap(surface.c())
        }

        return Z5_2.a(
            ListFuture(
                ArrayList(futures),
                false,
                H5_2.a()
            )
        )
    }
}

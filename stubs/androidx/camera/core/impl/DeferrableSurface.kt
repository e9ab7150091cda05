// Stand-in for CameraX's DeferrableSurface (androidx.camera.core.impl), which no registry here serves:
// a surface with a use count; b() releases one use.
package androidx.camera.core.impl

import java.util.concurrent.atomic.AtomicInteger

class DeferrableSurface(uses: Int) {
    @JvmField val useCount = AtomicInteger(uses)

    fun b() {
        useCount.decrementAndGet()
    }
}

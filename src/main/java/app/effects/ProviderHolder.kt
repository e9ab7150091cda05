package app.effects

import android.opengl.EGLContext

/** Where a shared GL context comes from, when something has registered a provider for it. */
object ProviderHolder {
    @Volatile
    var factory: (() -> EGLContext?)? = null
}

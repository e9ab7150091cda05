// Stand-in for a renamed camera2-pipe-integration component and its builder (app/effects/LazyFactory
// kind 1 fills the builder and makes the component from it).
package app.camera

import android.content.Context
import app.bridge.Camera2Callbacks
import app.config.Coordinator
import app.policy.CameraPolicy
import app.threads.AppScope
import camera.PipeHandle

class CameraComponentBuilder {
    var context: Context? = null
    var scope: AppScope? = null
    var pipe: PipeHandle? = null
    var callbacks: Camera2Callbacks? = null
    var coordinator: Coordinator? = null
    var policy: CameraPolicy? = null
}

class CameraComponent(val builder: CameraComponentBuilder)

/*
 * Defines two shared tag keys, typed R.j1_2 and Int, each built through a0_2.a.
 */
package app.bridge

import com.google.android.gms.internal.mlkit_vision_face_bundled.a0_2

object CameraTags {

    @JvmField
    val tagBundleKey = a0_2.a("camerax.tag_bundle", R.j1_2::class)

    @JvmField
    val useCaseStateKey = a0_2.a("use_case_camera_state.tag", Int::class)
}

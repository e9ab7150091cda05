// Stand-in for a renamed media library internal that CallbackDispatch kind 17 names: an owner of a
// media player that pauses it, or resumes it with d().
package t8

import android.media.MediaPlayer

class n_2(@JvmField val e: MediaPlayer?) {
    fun d() {
        e?.start()
    }
}

// Stand-in for a renamed library internal that CallbackDispatch kind 6 names: an owner whose enabled
// flag is changed on its handler's thread.
package F5

import android.os.Handler
import android.os.Looper

class e_2 {
    @JvmField val x = Handler(Looper.getMainLooper())
    @Volatile @JvmField var enabled = false
}

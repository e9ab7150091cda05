// Stand-in for a queued piece of background work (SwitchRunnable kind 17): its intent, and
// finish, which tells its source it is done.
package work

import android.content.Intent

abstract class ApplyTask {
    abstract val intent: Intent

    abstract fun finish()
}

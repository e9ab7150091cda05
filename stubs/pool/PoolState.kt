// Stand-in for a player's renamed shared release pool (app/bridge/DispatchRunnable kind 4): how many
// audio tracks are being released, and the executor that releases them.
package pool

import java.util.concurrent.ExecutorService

object PoolState {
    @JvmField val lock = Any()
    @JvmField var count = 0
    @JvmField var executor: ExecutorService? = null
}

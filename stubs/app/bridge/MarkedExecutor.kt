// Stand-in for a renamed executor that marks the thread while one of its tasks runs
// (app/bridge/MediaTask kind 3 sets and clears [insideTask]).
package app.bridge

open class MarkedExecutor {
    val insideTask = ThreadLocal<Boolean>()
}

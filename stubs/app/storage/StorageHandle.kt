// Stand-in for a renamed storage handle (app/render/DispatchTask kind 5 runs its work on [executor]).
package app.storage

open class StorageHandle(private val executor: java.util.concurrent.Executor, val work: Runnable) {
    fun executor(): java.util.concurrent.Executor = executor
}

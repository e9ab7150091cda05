// Stand-in for a renamed job handle (app/render/DispatchTask kind 6 runs its work on [executor]).
package app.jobs

open class JobHandle(private val executor: java.util.concurrent.Executor, val work: Runnable) {
    fun executor(): java.util.concurrent.Executor = executor
}

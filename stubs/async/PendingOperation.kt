// Stand-in for a library's cancellable operation (SwitchRunnable kind 9 cancels it).
package async

fun interface PendingOperation {
    fun cancel(mayInterruptIfRunning: Boolean): Boolean
}

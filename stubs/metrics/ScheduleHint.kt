// Stand-in for a transport library's renamed schedule callback (app/bridge/DispatchRunnable's kind 19
// constructor takes it and keeps it not).
package metrics

fun interface ScheduleHint {
    fun onSchedule(error: Exception?)
}

// Stand-in for the library object that holds a posted PendingRunnable and the handler it was
// posted on (SwitchRunnable kind 6 reads both).
package queue

class PendingTaskOwner(val handler: Any?, var pendingTask: Any?)

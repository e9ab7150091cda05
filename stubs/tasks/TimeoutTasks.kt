// Stand-in for renamed Play services task timeout bookkeeping.
package tasks

class TimeoutTasks {
    val lock = Any()
    val pending = HashSet<Any>()
}

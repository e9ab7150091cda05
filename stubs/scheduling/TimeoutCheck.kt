// Stand-in for a renamed timeout check: a store of timestamps and the current time.
package scheduling

class TimeoutCheck(val state: CheckState)

class CheckState(val store: Any) {
    fun now() = System.currentTimeMillis()
}

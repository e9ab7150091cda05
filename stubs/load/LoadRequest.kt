// Stand-in for a service connection request (SwitchRunnable kind 24 times it out): its state and
// event dispatcher, and the callback that gets the outcome.
package load

class LoadRequest(val dispatcher: Dispatcher, private val callback: (LoadError) -> Unit) {
    interface Dispatcher {
        fun setState(state: Int)

        fun report(event: Int, error: LoadError)
    }

    fun deliver(error: LoadError) = callback(error)
}

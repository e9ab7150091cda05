// Stand-ins for renamed camera-pipe arguments and the trace clock that LazyFactory kinds 1 and 2 start.
package app.support

class PipeArgs

class TraceClock {
    val startNanos = System.nanoTime()
}

// Stand-ins for a renamed camera coroutine scope and the executors of the camera pipe
// (app/effects/LazyFactory kinds 1 and 2).
package app.threads

import java.util.concurrent.Executor

class AppScope

class Executors(val executor: Executor)

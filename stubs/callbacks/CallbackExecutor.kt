// Stand-in for a renamed callback executor (androidx.core fonts internals).
package callbacks

import java.util.concurrent.Executor

fun interface CallbackExecutor : Executor

/*
 * Assembles a dispatcher around a caller's executor. Tasks go through a SerialExecutor wrapping
 * that executor, and a ThreadLocal gives each thread its own flag slot. A coroutine scope is built
 * from the given scope's context plus a DispatchHandler context.
 */
package app.bridge;

import java.util.concurrent.Executor;

public final class MainThreadDispatcher {

    public final U7.c_2 coroutineScope;
    public final Executor newExecutor;
    public final concurrent.SerialExecutor executor;
    public final ThreadLocal isDispatchNeeded;
    public final DispatchHandler handler;
    public final U7.c_2 dispatcherScope;

    public MainThreadDispatcher(U7.c_2 coroutineScope,
                                Executor newExecutor,
                                P7.c0_2 newCoroutineContext) {
        this.coroutineScope = coroutineScope;
        this.newExecutor = newExecutor;

        this.executor = new concurrent.SerialExecutor(newExecutor);
        this.isDispatchNeeded = new ThreadLocal();
        // The handler receives this instance, so it has access to the executor and ThreadLocal
        // created just above.
        this.handler = new DispatchHandler(this, 0);
        P7.c0_2 handlerContext = new P7.c0_2(handler);
        this.dispatcherScope = P7.G_2.b(coroutineScope.a
                .plus(P7.G_2.d())
                .plus(handlerContext));
    }
}

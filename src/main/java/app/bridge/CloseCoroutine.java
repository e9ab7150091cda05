/*
 * A coroutine body that closes owner's CopyPipeline. When no pipeline is set it does nothing, and
 * it finishes with Unit.
 */
package app.bridge;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class CloseCoroutine extends SuspendLambda implements Function2 {

    public final PipelineHost owner;

    public CloseCoroutine(PipelineHost owner, Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Copies owner into a fresh instance bound to the new completion; the value argument is
        // ignored.
        return new CloseCoroutine(owner, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        CloseCoroutine coroutine = (CloseCoroutine) create((CoroutineScope) p1, (Continuation) p2);
        Unit unit = Unit.INSTANCE;
        // invoke discards the body's return value and returns Unit.
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before anything is closed.
        ResultKt.throwOnFailure(result);

        CopyPipeline pipeline = owner.pipeline;
        if (pipeline != null) {
            pipeline.close();
        }

        return Unit.INSTANCE;
    }
}

/*
 * A coroutine body that makes one processing call on owner's CopyPipeline with items, start, count
 * and flags. Whatever the pipeline returns becomes the coroutine's result.
 */
package app.bridge;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ResultCoroutine extends SuspendLambda implements Function2 {

    public final int count;
    public final int flags;
    public final ArrayList items;
    public final PipelineHost owner;
    public final int start;

    public ResultCoroutine(PipelineHost owner,
                           Continuation completion,
                           ArrayList items,
                           int start,
                           int count,
                           int flags) {
        super(2, completion);
        this.owner = owner;
        this.items = items;
        this.start = start;
        this.count = count;
        this.flags = flags;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Copies every captured argument into a fresh instance bound to the new completion, so
        // each run sees the same arguments.
        return new ResultCoroutine(
                owner,
                completion,
                items,
                start,
                count,
                flags);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // invoke returns the body's value rather than Unit, so the pipeline's result reaches the
        // caller.
        return ((ResultCoroutine) create((CoroutineScope) p1, (Continuation) p2))
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);

        // Obtains the pipeline through requirePipeline rather than by reading owner's field
        // directly.
        CopyPipeline pipeline = PipelineHost.requirePipeline(owner);
        return pipeline.process(items, start, count, flags);
    }
}

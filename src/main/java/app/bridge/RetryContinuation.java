/*
 * Holds the suspended state of CaptureMachine.retry and re-enters it when resumed.
 */
package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {

    public Object result;
    public int label;

    public final CaptureMachine owner;

    public RetryContinuation(CaptureMachine owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets label's top bit, keeping its lower bits. It then resumes retry with null and 0L as
        // its other arguments.
        this.label |= Integer.MIN_VALUE;
        return CaptureMachine.retry(owner, null, 0L, this);
    }
}

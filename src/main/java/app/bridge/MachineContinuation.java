/*
 * Holds the suspended state of CaptureMachine.run and re-enters it on resume.
 */
package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MachineContinuation extends ContinuationImpl {

    public Object result;
    public int label;

    public final CaptureMachine owner;

    public MachineContinuation(CaptureMachine owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of label while keeping its lower bits, then passes this same
        // continuation back into run.
        this.label |= Integer.MIN_VALUE;
        return CaptureMachine.run(owner, this);
    }
}

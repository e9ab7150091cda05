/*
 * Holds the suspended state of RequestProcessor.process. The request and captureMode slots stay on
 * this object between suspensions and are not set here.
 */
package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SaveContinuation extends ContinuationImpl {

    public CaptureRequestState request;
    public CaptureEvent captureMode;
    public final RequestProcessor owner;
    public Object payload;
    public int label;

    public SaveContinuation(RequestProcessor owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.payload = result;
        // Stores the resumed value in payload and sets label's top bit. It then re-enters process
        // with null for its two other arguments.
        this.label |= Integer.MIN_VALUE;
        return RequestProcessor.process(owner, null, null, this);
    }
}

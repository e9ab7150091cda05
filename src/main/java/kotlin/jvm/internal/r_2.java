/*
 * Abstract reference usable as a zero-argument Action. Invoking it computes the value through
 * ValueReference, so a concrete subclass must implement that interface, or the cast in invoke
 * throws ClassCastException.
 */
package kotlin.jvm.internal;

import lambdas.Action;
import references.ValueReference;
import reflect.ReflectedCallable;

public abstract class r_2 extends w_2 implements Action {
    public r_2() {
    }

    @Override
    public final ReflectedCallable computeReflected() {
        D_2.a.getClass();
        return this;
    }

    @Override
    public final Object invoke() {
        return ((ValueReference) this).compute();
    }

    public r_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}

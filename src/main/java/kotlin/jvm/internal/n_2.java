/*
 * Abstract property reference with a receiver, built on p_2. computeReflected returns the object
 * itself after reading D_2.a, which ensures D_2's factory has been chosen. getDelegate casts the
 * result of getReflected back to n_2 and forwards the call to it.
 */
package kotlin.jvm.internal;

import reflect.PropertyGetter;
import reflect.ReceiverProperty;
import reflect.ReflectedCallable;

public abstract class n_2 extends p_2 implements ReceiverProperty {
    public n_2() {
    }

    @Override
    public final ReflectedCallable computeReflected() {
        D_2.a.getClass();
        return this;
    }

    @Override
    public final Object getDelegate(Object obj) {
        return ((n_2) (ReceiverProperty) getReflected()).getDelegate(obj);
    }

    @Override
    public final PropertyGetter getGetter() {
        ((n_2) (ReceiverProperty) getReflected()).getGetter();
        return null;
    }

    @Override
    public final Object invoke(Object obj) {
        ((o_2) this).getGetter();
        throw null;
    }

    public n_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}

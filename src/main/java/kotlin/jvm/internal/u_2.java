/*
 * Abstract two-argument callable reference on w_2. computeReflected returns the object itself
 * after reading D_2's shared factory, and a forwards to the a method of the reflected object, cast
 * back to u_2.
 */
package kotlin.jvm.internal;

import reflect.ReflectedCallable;
import reflect.TwoArgCallable;

public abstract class u_2 extends w_2 implements TwoArgCallable {
    public u_2() {
    }

    @Override
    public final ReflectedCallable computeReflected() {
        D_2.a.getClass();
        return this;
    }

    public final void a() {
        ((u_2) (TwoArgCallable) getReflected()).a();
    }

    @Override
    public final Object invoke(Object first, Object second) {
        ((v_2) this).a();
        throw null;
    }

    public u_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}

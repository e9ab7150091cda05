/*
 * Abstract single-argument property reference built on w_2 and implementing ValueProperty. Calling
 * it as a function runs get, which subclasses supply. getDelegate and getGetter go to whatever
 * getReflected returns, cast to ValueProperty. computeReflected returns the object itself after
 * reading D_2's shared factory.
 */
package kotlin.jvm.internal;

import reflect.PropertyGetter;
import reflect.ReflectedCallable;
import reflect.ValueGetter;
import reflect.ValueProperty;

public abstract class s_2 extends w_2 implements ValueProperty {
    public s_2() {
    }

    public ValueGetter getValueGetter() {
        getGetter();
        return null;
    }

    @Override
    public PropertyGetter getGetter() {
        ((ValueProperty) getReflected()).getGetter();
        return null;
    }

    @Override
    public ReflectedCallable computeReflected() {
        D_2.a.getClass();
        return this;
    }

    @Override
    public Object getDelegate(Object obj) {
        return ((ValueProperty) getReflected()).getDelegate(obj);
    }

    @Override
    public Object invoke(Object obj) {
        return get(obj);
    }

    public s_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}

/*
 * Concrete s_2 without a bound receiver. One constructor takes the owner from the class
 * reference's a() with zero flags; the other takes the owner and flags directly.
 */
package kotlin.jvm.internal;

public class t_2 extends s_2 {
    public t_2(e_2 classReference, String name, String signature) {
        super(c_2.NO_RECEIVER, classReference.a(), name, signature, 0);
    }

    @Override
    public Object get(Object obj) {
        getGetter();
        throw null;
    }

    public t_2(String name, int flags, String signature, Class owner) {
        super(c_2.NO_RECEIVER, owner, name, signature, flags);
    }
}

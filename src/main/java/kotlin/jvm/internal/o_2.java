/*
 * Concrete n_2 for a property with no bound receiver, built from owner class, name and signature
 * with zero flags.
 */
package kotlin.jvm.internal;

public final class o_2 extends n_2 {
    public o_2(Class owner, String name, String signature) {
        super(c_2.NO_RECEIVER, owner, name, signature, 0);
    }

    @Override
    public final Object get(Object obj) {
        throw null;
    }
}

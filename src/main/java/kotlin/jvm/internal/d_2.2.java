package kotlin.jvm.internal;

import reflect.DeclarationContainer;

/**
 * Adds to DeclarationContainer a single method that returns a Class.
 */
public interface d_2 extends DeclarationContainer {
    Class a();
}

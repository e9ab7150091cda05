package kotlin.jvm.internal;

import kotlin.reflect.KDeclarationContainer;

/**
 * Adds to KDeclarationContainer a single method that returns a Class.
 */
public interface d_2 extends KDeclarationContainer {
    Class getJClass();
}

package kotlin.jvm.internal;

import functions.FunctionMarker;

/**
 * Functions that report their own arity. G_2.c asks this before checking the fixed-arity
 * interfaces.
 */
public interface h_2 extends FunctionMarker {
    int getArity();
}

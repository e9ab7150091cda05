/*
 * A Function that reports how many arguments it takes; G_2.c reads this arity directly.
 */
package kotlin.jvm.internal;

import kotlin.Function;

public interface h_2 extends Function {
    int getArity();
}

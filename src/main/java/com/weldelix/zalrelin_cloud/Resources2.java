/*
 * Empty final class whose private constructor blocks instantiation from outside.
 */
package com.weldelix.zalrelin_cloud;

public final class Resources2 {
    private Resources2() {}
}

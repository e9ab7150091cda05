/*
 * Empty abstract class that declares no members and cannot be instantiated directly.
 */
package app.render;

public abstract class Region {
}

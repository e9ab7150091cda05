/*
 * GlUtil subclass holding two final String references, first and second.
 */
package app.render;

public final class StringPair extends GlUtil {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}

/*
 * An ApplyResult variant that carries one String in a final field.
 */
package app.render;

public final class TextSlot extends ApplyResult {
    public final String text;

    public TextSlot(String text) {
        this.text = text;
    }
}

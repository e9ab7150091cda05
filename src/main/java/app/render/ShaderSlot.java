/*
 * An ApplyResult variant that carries one EffectItem in a final field.
 */
package app.render;

public final class ShaderSlot extends ApplyResult {
    public final EffectItem shader;

    public ShaderSlot(EffectItem shader) {
        this.shader = shader;
    }
}

/*
 * Value wrapper around an int torch mode. It equals another TorchMode only when the ints match.
 */
package app.bridge;

import app.camera.BuildStrings;

public final class TorchMode {

    public final int value;

    public TorchMode(int value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof TorchMode) {
            int otherValue = ((TorchMode) other).value;
            if (value == otherValue) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes only the int, so it stays consistent with equals.
        return Integer.hashCode(value);
    }

    @Override
    public final String toString() {
        return BuildStrings.join("TorchMode(value=", value, ')');
    }
}

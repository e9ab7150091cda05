// Stand-in for a camera library's outlined string helper that TorchMode.toString names: joins a
// prefix, an int and a closing character.
package app.camera;

public final class BuildStrings {
    private BuildStrings() {
    }

    public static String join(String prefix, int value, char suffix) {
        return prefix + value + suffix;
    }
}

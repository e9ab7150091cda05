package strings;

/**
 * Builds the toString text of the message classes: a prefix, a value and the next label, then the
 * last value and the closing text.
 */
public final class MessageFormats {
    public static StringBuilder newBuilder(long value, String prefix, String nextLabel) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(value);
        builder.append(nextLabel);
        return builder;
    }

    public static String finish(StringBuilder builder, long value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}

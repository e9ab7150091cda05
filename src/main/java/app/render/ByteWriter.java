/*
 * Writes an int into four bytes of buffer, lowest byte first, at index through index+3.
 */
package app.render;

public final class ByteWriter {
    public static void writeIntLE(int index, int value, byte[] buffer) {
        buffer[index] = (byte) (value & 0xFF);
        buffer[index + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[index + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[index + 3] = (byte) ((value >> 24) & 0xFF);
    }
}

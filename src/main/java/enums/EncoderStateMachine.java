package enums;

/**
 * Maps a stream type to the case that picks the media item's mime type: 1 Smooth Streaming,
 * 2 DASH, 3 HLS, and 0 for any other type.
 */
public final class EncoderStateMachine {
    public static int ordinal(int streamType) {
        return streamType >= 1 && streamType <= 3 ? streamType : 0;
    }
}

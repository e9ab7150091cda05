package videoplayer.plugin;

/**
 * The base of the events the video player sends to Dart (InitializationEvent,
 * IsPlayingStateEvent).
 */
public abstract class PlayerEvent {
}

/*
 * Holds one Flutter event sink so it can be passed around as a single final reference.
 */
package videoplayer.plugin;

import io.flutter.plugin.common.EventChannel;

public final class EventSinkHolder {
    public final EventChannel.EventSink sink;

    public EventSinkHolder(EventChannel.EventSink eventSink) {
        this.sink = eventSink;
    }
}

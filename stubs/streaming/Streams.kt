// Stand-ins for a streaming client's renamed internals (app/bridge/DispatchRunnable kinds 13 and 14):
// the client and its session state, the message channel with its listeners by port, the setup request,
// and the writer of interleaved data.
package streaming

import java.io.OutputStream

class StreamOwner(val session: StreamSession)

class StreamSession(var state: Any?)

class StreamState(val sink: StreamSink) {
    var sessionId: String? = null
}

class StreamSink(val channel: StreamChannel) {
    var interleaved = false
    var started = false
        private set

    fun start() {
        started = true
    }
}

class StreamChannel(val dispatcher: ListenerDispatcher)

class ListenerDispatcher {
    val listeners = HashMap<Int, Any>()
}

class StreamRequest(val localPort: Int, val interleavedBinaryDataListener: Any?)

class StreamWriter(val output: OutputStream)

/*
 * Sends a message to the channel's onError method; index 0 sends it unchanged, any other index
 * prefixes it with E_TRACKER.
 */
package app.effects

class ErrorReporter(private val plugin: FaceEffectsPlugin, private val message: String, private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                plugin.channel.invokeMethod("onError", message)
            }
            else -> {
                plugin.channel.invokeMethod("onError", "E_TRACKER: " + message)
            }
        }
    }
}

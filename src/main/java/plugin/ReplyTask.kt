package plugin

import io.flutter.plugin.common.MethodChannel

/** Answers [result] with [value]; posted to the main thread by app/bridge/DispatchRunnable kinds 9 and 10. */
class ReplyTask(val result: MethodChannel.Result, val value: Any?, val kind: Int) : Runnable {
    override fun run() {
        result.success(value)
    }
}

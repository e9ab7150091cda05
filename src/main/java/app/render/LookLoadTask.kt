/*
 * Runs one of three jobs on a background thread, chosen by mode. Mode 0 fetches a look URL and
 * reports progress, mode 1 forwards to MainActivity.runAssetCrypto, and any other value calls
 * linkConsumers on a ResultHandlers.ServiceHolder. The six constructor slots are untyped, and each
 * mode casts them to its own types. A caller must therefore pass the values in the order its mode
 * expects, or run fails with a ClassCastException.
 */
package app.render

import android.content.Context
import app.geometry.Point2
import app.marker.Marker
import analytics.LookCallback
import app.support.ResultHandlers
import com.mivono.user.gc_streaming.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Runnable shared by several background tasks; [mode] selects the work to run. */
internal class LookLoadTask(
    val key: Any?,
    val target: Any?,
    val source: Any?,
    val callback: Any?,
    val result: Any?,
    val payload: Any?,
    val mode: Int,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (mode) {
            0 -> {
                // Fetches one look URL and records its failure code ("" on success).
                val statuses = key as ConcurrentHashMap<String, String>
                val uri = target as String
                val app = source as Context
                val remaining = callback as AtomicInteger
                val cb = result as LookCallback
                val targets = payload as List<String>
                val failure = LookRepository.getCache(app).fetchDeduplicated(uri, null) as? CodedFailure
                // ConcurrentHashMap rejects null values, so a success is stored as an empty
                // string; deliverResults turns it back into null.
                statuses[uri] = failure?.code ?: ""
                // The status is written before the count drops. The thread that brings the count
                // to zero therefore sees every URL's entry, and it is the only thread that
                // delivers.
                if (remaining.decrementAndGet() == 0) {
                    LookRepository.deliverResults(cb, targets, statuses)
                }
            }
            1 -> {
                MainActivity.runAssetCrypto(
                    key as MethodCall,
                    target as String,
                    source as ByteArray,
                    callback as String,
                    result as MainActivity,
                    payload as MethodChannel.Result,
                )
            }
            else -> {
                (key as ResultHandlers.ServiceHolder).linkConsumers(
                    target as Point2,
                    source as Point2,
                    callback as Marker,
                    result as Marker,
                    payload as MutableMap.MutableEntry<*, *>,
                )
            }
        }
    }
}

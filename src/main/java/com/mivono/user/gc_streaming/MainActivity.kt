/*
 * Sets up the Flutter engine with its plug-ins and serves the app's own "gc/main" channel.
 * onMainCall sends each call by method name: device scans, segment joins and asset crypto run on
 * one single-thread worker, one at a time in arrival order, while integrity tokens come back
 * through a callback and permission checks answer at once. The companion's static methods hold the
 * work itself. runConcat and runAssetCrypto catch every Throwable and reply through runOnUiThread,
 * so each of those calls gets one success or one error answer.
 */
package com.mivono.user.gc_streaming

import android.content.pm.PackageManager
import app.bridge.DispatchRunnable
import app.render.LookLoadTask
import app.webview.callbacks.WebViewCallbackTask
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import videoplayer.plugin.VideoPrefetchHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The app's start: registers every plug-in, as Flutter's generated registrant does. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(com.cloudwebrtc.webrtc.FlutterWebRTCPlugin())
        flutterEngine.plugins.add(com.weldelix.zalrelin_cloud.rtc.ZalrelinClientPlugin())
        // The prefetch handler is built on the Dart messenger directly instead of being added to
        // the engine's plug-ins, and the object is not kept here.
        VideoPrefetchHandler(this, flutterEngine.dartExecutor)
        flutterEngine.plugins.add(app.vap.VapPlugin())
        flutterEngine.plugins.add(app.effects.CameraFlutterPlugin())
        flutterEngine.plugins.add(zalrelin.webrtc.ZalrelinWebrtcPlugin())
        // Each call on "gc/main" arrives at onMainCall on the main thread, which is why slow jobs
        // are handed to the worker.
        MethodChannel(flutterEngine.dartExecutor, CHANNEL).setMethodCallHandler(::onMainCall)
    }

    // ───────────────── "gc/main": the app's own jobs ─────────────────

    /** Work that must not block the main thread runs here; replies go back on the main thread. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onDestroy() {
        // Jobs already queued still run, but the executor takes no new ones after this.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Unknown method names are answered with notImplemented, so Dart always gets a reply.
     */
    private fun onMainCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "deviceScan" -> worker.execute {
                // A missing expectedCerts list becomes an empty one; the scan runs on the worker
                // and only its reply moves to the main thread.
                val scan = DeviceGuard.scan(this, call.argument<List<String>>("expectedCerts") ?: emptyList())
                runOnUiThread { result.success(scan) }
            }
            "integrityToken" -> DeviceGuard.integrityToken(
                this,
                (call.argument<Number>("cloudProjectNumber") ?: 0).toLong(),
                call.argument<String>("requestHash") ?: "",
            ) { token, error -> runOnUiThread(DispatchRunnable(token, result, error, 15)) }
            "concatSegments" -> worker.execute(
                WebViewCallbackTask(
                    call.argument<List<Any>>("videos") ?: emptyList<Any>(),
                    call.argument<List<Any>>("audios") ?: emptyList<Any>(),
                    call.argument<String>("out"), this, result, 1,
                )
            )
            "assetCrypto" -> worker.execute(
                LookLoadTask(
                    call, call.argument<String>("op") ?: "", call.argument<ByteArray>("data") ?: ByteArray(0),
                    call.argument<String>("key") ?: "", this, result, 1,
                )
            )
            "checkPermissions" -> DispatchRunnable(this, call.argument<List<*>>("permissions"), result, 16).run()
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "gc/main"

        /** Joins the segments on the calling (worker) thread and answers on the main thread. */
        @JvmStatic
        fun runConcat(videos: List<Any>, audios: List<Any>, out: String?, activity: MainActivity, result: MethodChannel.Result?) {
            try {
                // A missing out path is thrown so that it reaches the catch and is answered as
                // E_CONCAT like any other failure.
                if (out == null) throw IllegalArgumentException("no out path")
                // Each video entry is cast to String, so a non-string entry throws
                // ClassCastException and is answered as E_CONCAT; the audio list is cast unchecked
                // as a whole.
                @Suppress("UNCHECKED_CAST")
                SegmentMuxer.concat(videos.map { it as String }, audios as List<String?>, out)
                activity.runOnUiThread { result?.success(out) }
            } catch (e: Throwable) {
                activity.runOnUiThread { result?.error("E_CONCAT", "${e.javaClass.simpleName}: ${e.message}", null) }
            }
        }

        /**
         * AES-GCM on the bytes handed in, with a key made from the SHA-256 of [key]. "encrypt" gives
         * the 12-byte IV followed by the sealed bytes; "decrypt" takes that form back.
         */
        @JvmStatic
        fun runAssetCrypto(call: MethodCall, op: String, data: ByteArray, key: String, activity: MainActivity, result: MethodChannel.Result) {
            try {
                // SHA-256 of the key's UTF-8 bytes gives 32 bytes, so AES runs with a 256-bit key,
                // and the same key string yields the same key each time, which decrypt relies on.
                val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val bytes = when (op) {
                    "encrypt" -> {
                        // A fresh random 12-byte IV for each call, written in front of the output
                        // so decrypt can read it back.
                        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
                        cipher.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(128, iv))
                        // With a 128-bit tag, doFinal appends 16 bytes: 100 input bytes give 12 +
                        // 100 + 16 = 128 bytes out.
                        iv + cipher.doFinal(data)
                    }
                    "decrypt" -> {
                        // The first 12 bytes are the IV; input shorter than that throws here and
                        // is answered as E_CRYPTO.
                        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, data, 0, 12))
                        // Decrypts the rest: 128 bytes in leave 116 sealed bytes and give 100 out;
                        // a different key or altered bytes fail the tag check and throw.
                        cipher.doFinal(data, 12, data.size - 12)
                    }
                    else -> throw IllegalArgumentException("unknown op $op")
                }
                activity.runOnUiThread { result.success(bytes) }
            } catch (e: Throwable) {
                // The error text starts with the call's method name, followed by the exception's
                // class and message.
                activity.runOnUiThread { result.error("E_CRYPTO", "${call.method}: ${e.javaClass.simpleName}: ${e.message}", null) }
            }
        }

        /** Answers a call on the main thread: [error] when set, else [value]. */
        @JvmStatic
        fun answerCall(value: String?, result: MethodChannel.Result?, error: String?) {
            // An error takes precedence over a value; with a null result nothing is answered.
            if (error != null) result?.error("E_INTEGRITY", error, null) else result?.success(value)
        }

        /** Whether each named permission is granted, as a map of name to true/false. */
        @JvmStatic
        fun checkPermissions(activity: MainActivity?, permissions: List<*>?, result: MethodChannel.Result?) {
            // Without an activity no permission can be checked, so the call is answered with
            // E_NO_ACTIVITY.
            if (activity == null) { result?.error("E_NO_ACTIVITY", "no activity", null); return }
            // A null list gives an empty map; names are taken by toString, and a repeated name
            // keeps one key.
            result?.success(permissions.orEmpty().associate {
                it.toString() to (activity.checkSelfPermission(it.toString()) == PackageManager.PERMISSION_GRANTED)
            })
        }
    }
}

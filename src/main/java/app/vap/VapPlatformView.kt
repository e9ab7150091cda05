/*
 * Hosts a VapView as a Flutter platform view and drives it through a method channel for each view.
 * Calls to onMethodCall are forwarded to the VapView or its player, and each call then answers its
 * result. The scale type and the animation listener are set from the creation params once the view
 * is attached.
 */
package app.vap

import android.content.Context

import android.view.View

import camera.imagecapture.CaptureProcessor

import fetch.ResourceFetcher

import io.flutter.plugin.common.BinaryMessenger

import io.flutter.plugin.common.MethodCall

import io.flutter.plugin.common.MethodChannel

import io.flutter.plugin.platform.PlatformView

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.SupervisorJob

import org.json.JSONArray

import zalrelin.player.VapView

import vap.scale.ScaleType

import java.io.File

class VapPlatformView(
    messenger: BinaryMessenger,
    val context: Context,
    id: Int,
    val creationParams: Map<String, Any?>?
) :
    PlatformView, MethodChannel.MethodCallHandler {
    val vapView = VapView(context)
    val methodChannel: MethodChannel
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun getView(): View {
        return vapView
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "playAsset" -> {
                val asset = call.argument<String>("asset")
                if (asset != null) {
                    // Flutter packs app assets under flutter_assets in the APK assets, so an asset
                    // key such as anim/gift.mp4 becomes flutter_assets/anim/gift.mp4 for the
                    // AssetManager.
                    val path = "flutter_assets/$asset"
                    vapView.playAsset(
                        context.assets,
                        path
                    )
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Asset is null", null)
                }
            }

            "playPath" -> {
                val path = call.argument<String>("path")
                if (path != null) {
                    vapView.playFile(
                        File(
                            path
                        )
                    )
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Path is null", null)
                }
            }

            "setMute" -> {
                val mute = call.argument<Boolean>("mute") ?: false
                vapView.setMute(mute)
                result.success(null)
            }

            "setFetchResource" -> {
                // A null argument list becomes the string "null", which JSONArray rejects, so the
                // view then gets an empty fetcher.
                val arg = call.arguments.toString()
                vapView.fetchResource = getFileFetchResource(arg)

                result.success(null)
            }

            "stop" -> {
                // Signals the decoder and the audio player to stop
                val player = vapView.player
                // Null-safe calls skip a player part that is absent, and success is sent at once
                // without waiting for playback to halt.
                player.videoDecoder?.stopRequested = true
                player.audioPlayer?.stopRequested = true

                result.success(null)
            }

            else -> result.notImplemented()

        }
    }

    fun getFileFetchResource(arg: String): ResourceFetcher {

        val itemList = mutableListOf<FetchEntry>()
        var entries: List<FetchEntry> = itemList
        try {
            val jsonArray = JSONArray(arg)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val tag = jsonObject.getString("tag")
                val resource = jsonObject.getString("resource")
                itemList.add(FetchEntry(tag,resource))
            }
        } catch (e: Exception) {
            println("JSON parsing error: ${e.message}")
            e.printStackTrace()
            // Any failure discards the entries already parsed: with two objects where the second
            // lacks "resource", the first is dropped too and the fetcher gets an empty list.
            entries = emptyList()
        }

        return ResourceFetcher(entries)
    }

    override fun onFlutterViewAttached(flutterView: View) {
        super.onFlutterViewAttached(flutterView)
        // Falls back to FIT_CENTER when there are no creation params or no scaleType key, and the
        // name must match a ScaleType constant exactly.
        val scaleTypeStr: String = (creationParams?.get("scaleType") ?: "FIT_CENTER").toString()
        val scaleType = ScaleType.valueOf(scaleTypeStr)
        vapView.setScaleType(scaleType)

        vapView.animListener = CaptureProcessor(this, 12)
    }

    override fun dispose() {
        methodChannel.setMethodCallHandler(null)
    }

    init {
        // The view id is part of the channel name, so view 3 listens on flutter_vap_controller_3
        // and views do not receive each other's calls.
        methodChannel = MethodChannel(messenger, "flutter_vap_controller_${id}")
        methodChannel.setMethodCallHandler(this)
    }
}

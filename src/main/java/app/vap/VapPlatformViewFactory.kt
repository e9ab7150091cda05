/*
 * Builds platform views for three kinds of source, and the constructor that made the factory picks
 * the kind. That constructor stores a type code and its argument, and create switches on the code:
 * a messenger yields a VapPlatformView, a player registry wraps a registered player, and an
 * instance manager returns a view looked up by identifier.
 */
package app.vap

import android.content.Context

import android.view.View

import io.flutter.plugin.common.BinaryMessenger

import io.flutter.plugin.common.StandardMessageCodec

import io.flutter.plugin.platform.PlatformView

import io.flutter.plugin.platform.PlatformViewFactory

import java.util.Objects

import registry.PlayerRegistry

import videoplayer.plugin.PlayerEntry

import videoplayer.plugin.VideoViewApi

import videoplayer.plugin.VideoViewParams

import views.PlatformViewHolder

import webview.InstanceManager

class VapPlatformViewFactory : PlatformViewFactory {

    private val type: Int
    private val arg: Any

    constructor(messenger: BinaryMessenger): super(StandardMessageCodec.INSTANCE) {
        this.type = 0
        this.arg = messenger
    }


    constructor(instanceManager: InstanceManager): super(StandardMessageCodec.INSTANCE) {
        this.type = 2
        this.arg = instanceManager
    }

    /**
     * Uses VideoViewApi.codec so that the creation arguments reach create already decoded as
     * VideoViewParams.
     */
    constructor(playerRegistry: PlayerRegistry) : super(VideoViewApi.codec) {
        this.type = 1
        this.arg = playerRegistry
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(
        context: Context,
        viewId: Int,
        args: Any?
    ): PlatformView {
        return run {
            when (type) {
                0 -> {
                    VapPlatformView(
                        arg as BinaryMessenger,
                        context,
                        viewId,
                        args as Map<String, Any?>?
                    )
                }

                1 -> {
                    val key = Objects.requireNonNull(args as VideoViewParams)
                    val players = (arg as PlayerRegistry).players
                    val value =
                        (players.get(key.playerId) as PlayerEntry).player
                    PlatformViewHolder(context, value)
                }

                else -> {
                    // Reached for type 2, where the identifier is widened to Long for the lookup
                    // and a null argument throws.
                    val identifier = args as Int?
                        ?: throw IllegalStateException("An identifier is required to retrieve a View instance.")
                    val instanceManager = arg as InstanceManager
                    val instance = instanceManager.getInstance(identifier.toLong())
                    // An instance that is already a PlatformView is returned as is, a plain View
                    // is wrapped, and anything else throws.
                    if (instance is PlatformView) {
                        instance
                    } else if (instance is View) {
                        PlatformViewHolder(instance)
                    } else throw IllegalStateException(
                        "Unable to find a PlatformView or View instance: $args, $instance"
                    )
                }
            }
        }
    }
}

/*
 * An Action that runs one of two deferred jobs, chosen by kind, on three untyped values cast
 * inside invoke. Kind 0 casts them to a Layer2, a ConfigBuilder and CameraSettings, then builds a
 * config from the layer's current state. Any other kind casts them to a FaceEffectsPlugin, a look
 * id and a Session, then loads and applies that look. Passing values in the wrong order for the
 * kind throws ClassCastException at the first cast.
 */
package app.camera

import app.bridge.ConfigBuilder
import app.effects.Session
import app.effects.FaceEffectsPlugin
import app.effects.CallException
import app.render.ApplyError
import app.render.ApplySuccess
import app.render.LookRepository
import core.CameraSettings
import core.Layer2
import app.util.Action
import state.FeatureConfig
import state.FeatureState

class DeferredAction
    (val receiver: Any?, val argument: Any?, val extra: Any?, val kind: Int) : Action {
    override operator fun invoke(): Any? {
        return when (kind)  {
            0 -> {
                val layer = receiver as Layer2
                val builder = argument as ConfigBuilder
                val settings = extra as CameraSettings
                // The feature config is read only while the feature state reports enabled;
                // otherwise config stays null.
                val config = if ((layer.featureState.getValue() as FeatureState).isEnabled()) {
                    layer.featureConfig.getValue() as FeatureConfig
                } else {
                    null
                }
                // A null config gives mode 0. A config mode of 0 or 1 is passed on unchanged, and
                // any other value is passed on as read.
                var mode: Int
                if (config != null) {
                    mode = config.mode
                    if (mode == 1) {
                        mode = 1
                    } else if (mode != 0) {
                        if (mode == 0 || mode == 1) {
                            throw IllegalArgumentException("kotlin.Unit")
                        }
                    } else {
                        mode = 0
                    }
                } else {
                    mode = 0
                }
                // The false and null arguments are fixed. Both maps are read from the layer at
                // call time, so each invoke sees their current values.
                builder.build(
                    mode,
                    config,
                    false,
                    settings,
                    null,
                    layer.primaryMap.getValue() as Map<*, *>,
                    layer.secondaryMap.getValue() as Map<*, *>
                )
            }
            else -> {
                val plugin = receiver as FaceEffectsPlugin
                val lookId = argument as String
                val session = extra as Session
                // On success the look is applied and true is returned. On error nothing is
                // applied, and the code and message are carried in CallException.
                when (val result = LookRepository.loadLook(plugin.appContext, lookId)) {
                    is ApplySuccess -> {
                        // The look goes onto the passed session, and the Boolean true becomes the
                        // Action result.
                        plugin.applyLook(session, result.look)
                        true
                    }
                    is ApplyError -> {
                        throw CallException(result.code, result.message)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}

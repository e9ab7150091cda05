/*
 * Sets FaceLandmarkUtils as ConfigHolder's provider when the object initializes, keeping any
 * provider already set.
 */
package com.zalrelin.effects.pack

import app.effects.pack.FaceLandmarkUtils
import app.render.ConfigHolder

object ZalrelinPackBundled {
    init { install() }

    @JvmStatic
    fun install() {
        if (ConfigHolder.provider == null) {
            ConfigHolder.provider = FaceLandmarkUtils
        }
    }
}

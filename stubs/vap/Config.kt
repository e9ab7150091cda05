// Stand-in for the video-animation renderer's config types (the "vapc" box data, its header and
// frame rectangles, and the scale types), which no registry here serves.
package vap

import org.json.JSONObject

class AnimationConfig {
    var width = 0
    var height = 0
    var videoWidth = 0
    var videoHeight = 0
    var orientation = 0
    var fps = 0
    var frames = 0
    var isVapx = false
    var alphaFrame: FrameRect? = null
    var rgbFrame: FrameRect? = null
    var usesDefault = false
    var defaultMode = 0
    var json: JSONObject? = null
}

class BoxHeader {
    var length = 0
}

data class FrameRect(val x: Int, val y: Int, val w: Int, val h: Int)

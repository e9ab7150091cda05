// Stand-in for the video-animation player's frame-set entry and its z-order comparator (renamed;
// app/frames/LayerGroup parses and sorts them), which no registry here serves.
package app.frames

import vap.FrameRect

class LayerItem {
    var sourceId = ""
    var zOrder = 0
    var frame: FrameRect? = null
    var mFrame: FrameRect? = null
    var mt = 0
}

class ZOrderComparator : Comparator<LayerItem> {
    override fun compare(first: LayerItem, second: LayerItem): Int = first.zOrder.compareTo(second.zOrder)
}

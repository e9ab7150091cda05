/*
 * Builds a layer group from one JSON object. The "i" value becomes index, and each object in the
 * "obj" array becomes a LayerItem with its source id, z value, two four-integer rectangles and
 * "mt" value. The items are then ordered by ZOrderComparator. A missing key, a wrong value type or
 * a rectangle array with fewer than four elements makes the org.json getters throw JSONException
 * out of the constructor.
 */
package app.frames

import vap.FrameRect
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LayerGroup @Throws(JSONException::class) constructor(json: JSONObject) {
    val frames: ArrayList<LayerItem> = ArrayList()

    val index: Int = json.getInt("i")

    init {
        val objects: JSONArray? = json.getJSONArray("obj")

        val length: Int
        if (objects != null) {
            length = objects.length()
        } else {
            length = 0
        }

        for (i in 0 until length) {
            if (objects != null) {
                val entry: JSONObject? = objects.getJSONObject(i)

                if (entry != null) {
                    val model = LayerItem()
                    model.sourceId = entry.getString("srcId")
                    model.zOrder = entry.getInt("z")

                    // The four ints go to FrameRect in array order, so "frame":[0,0,100,50] gives
                    // FrameRect(0, 0, 100, 50); any further elements are ignored.
                    val frameArray: JSONArray = entry.getJSONArray("frame")
                    model.frame = FrameRect(
                        frameArray.getInt(0),
                        frameArray.getInt(1),
                        frameArray.getInt(2),
                        frameArray.getInt(3)
                    )

                    val mFrameArray: JSONArray = entry.getJSONArray("mFrame")
                    model.mFrame = FrameRect(
                        mFrameArray.getInt(0),
                        mFrameArray.getInt(1),
                        mFrameArray.getInt(2),
                        mFrameArray.getInt(3)
                    )

                    model.mt = entry.getInt("mt")
                    frames.add(model)
                }
            }
        }

        // Sorting is skipped for zero or one item, where the order cannot change.
        if (frames.size > 1) {
            frames.sortWith(ZOrderComparator())
        }
    }
}

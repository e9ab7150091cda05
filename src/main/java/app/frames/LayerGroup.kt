package app.frames

import vap.FrameRect
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LayerGroup @Throws(JSONException::class) constructor(json: JSONObject) {
    val frames: ArrayList<LayerItem> = ArrayList()

    /**
     * The "i" key is required; a missing key throws JSONException before any frames are read.
     */
    val index: Int = json.getInt("i")

    init {
        val jSONArray: JSONArray? = json.getJSONArray("obj")

        val length: Int
        if (jSONArray != null) {
            length = jSONArray.length()
        } else {
            length = 0
        }

        // Every entry needs srcId, z, frame, mFrame and mt. One bad entry throws and the whole
        // group fails, not just that item.
        for (i in 0 until length) {
            if (jSONArray != null) {
                val jSONObject: JSONObject? = jSONArray.getJSONObject(i)

                if (jSONObject != null) {
                    val model = LayerItem()
                    model.sourceId = jSONObject.getString("srcId")
                    model.zOrder = jSONObject.getInt("z")

                    val jSONArray1: JSONArray = jSONObject.getJSONArray("frame")
                    // Only elements 0 to 3 are read, in order, and extra elements are ignored. An
                    // array with fewer than four throws.
                    model.frame = FrameRect(
                        jSONArray1.getInt(0),
                        jSONArray1.getInt(1),
                        jSONArray1.getInt(2),
                        jSONArray1.getInt(3)
                    )

                    val jSONArray2: JSONArray = jSONObject.getJSONArray("mFrame")
                    model.mFrame = FrameRect(
                        jSONArray2.getInt(0),
                        jSONArray2.getInt(1),
                        jSONArray2.getInt(2),
                        jSONArray2.getInt(3)
                    )

                    model.mt = jSONObject.getInt("mt")
                    frames.add(model)
                }
            }
        }

        // Lists of zero or one frame are already in order, so the sort is skipped.
        if (frames.size > 1) {
            frames.sortWith(ZOrderComparator())
        }
    }
}

// Stand-in for a renamed media period id (app/bridge/MediaTask kinds 4 and 14).
package source

data class MediaPeriodId(val periodUid: Any, val adGroupIndex: Int = -1) {
    fun isAd(): Boolean = adGroupIndex != -1
}

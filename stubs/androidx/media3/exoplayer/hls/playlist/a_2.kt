// Stand-in for a renamed media3 HLS playlist bundle (app/bridge/MediaTask's last kind calls [d]).
package androidx.media3.exoplayer.hls.playlist

open class a_2 {
    @Volatile var reloadRequested = false

    fun d(allowDeferred: Boolean) {
        reloadRequested = true
    }
}

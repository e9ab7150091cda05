// Stand-ins for renamed HLS playlist-loading internals (app/bridge/MediaTask's last kind marks a
// variant's playlist bundle for reload).
package hls

import androidx.media3.exoplayer.hls.playlist.a_2

class PlaylistVariant(val url: android.net.Uri)

class PlaylistTracker(val bundles: Map<android.net.Uri, a_2>)

class HlsMediaSourceHolder(val playlistTracker: PlaylistTracker)

class LoaderOwner(val target: Any?)

class PlaylistLoader(val owner: LoaderOwner)

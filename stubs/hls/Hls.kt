// Stand-in for renamed HLS playlist parser internals.
package hls

import upstream.StreamParser

open class MasterPlaylist

open class LevelPlaylist

interface PlaylistParserFactory {
    fun createPlaylistParser(): StreamParser
    fun createMediaPlaylistParser(masterPlaylist: MasterPlaylist, previousPlaylist: LevelPlaylist): StreamParser
}

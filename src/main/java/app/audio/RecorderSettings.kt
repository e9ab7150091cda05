package app.audio

// The settings of one recording; path is the file that getMediaInfo describes.
class RecorderSettings(val path: String?)

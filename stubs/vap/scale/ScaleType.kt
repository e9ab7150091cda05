// Stand-in for the video-animation renderer's scale types, which no registry here serves.
package vap.scale

enum class ScaleType { FIT_XY, FIT_CENTER, CENTER_CROP }

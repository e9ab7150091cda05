// Stand-in for the video-animation renderer's frame timer, which no registry here serves.
package animutil

class FrameTimer {
    var intervalUs = 1000000L / 30
}

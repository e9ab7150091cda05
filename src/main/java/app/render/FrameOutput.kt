package app.render

/** How the passes read engine data by name: the renderer's bundle reader. */
class FrameOutput(val read: (String) -> ByteArray)

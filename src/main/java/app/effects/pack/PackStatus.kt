package app.effects.pack

/** State of the effects pack as reported to listeners: downloading, failed, ready or not installed. */
sealed class PackStatus

/** A download in progress; [progress] is 0..1 of [bytesTotal] (0 while unknown). */
class PackDownloading(val progress: Float, val bytesDone: Long, val bytesTotal: Long) : PackStatus()

/** The pack is installed. */
object PackReady : PackStatus()

/** No pack is installed and none is downloading. */
object PackNotInstalled : PackStatus()

package diagnostics

/** Marks, when first touched, that a capturer has sent its first frame. */
object Diagnostics

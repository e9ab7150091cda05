package app.render

/** A hook that CaptureStats' report runs after each interval's figures are updated. */
fun interface StatsSnapshot {
    operator fun invoke()
}

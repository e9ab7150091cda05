package app.render

/** Outcome of a look download: [BytesLookResult] or [CodedFailure]. */
sealed class LookResult

package app.render

/** Successful fetch result holding the downloaded bytes. */
internal class BytesLookResult(
    val bytes: ByteArray?,
    meta: LookMeta?,
    contentSha256: String,
) : LookResult()

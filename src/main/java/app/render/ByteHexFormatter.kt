package app.render

/** Formats a byte as a two-digit lowercase hex string. */
internal object ByteHexFormatter : (Any?) -> String {
    override fun invoke(value: Any?): String {
        // Narrowing to Byte keeps only the low 8 bits, so 300 becomes 44.
        return GfxPresetHelpers.formatArgs(1, "%02x", arrayOf<Any?>((value as Number).toByte()))
    }
}

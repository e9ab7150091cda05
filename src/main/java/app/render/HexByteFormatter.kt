/*
 * Formats a number's low byte, masked to 0..255, as two hex digits.
 */
package app.render

internal object HexByteFormatter : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = GlUtil.format(1, "%02x", arrayOf((v as Number).toByte().toInt() and 0xFF))
}

/*
 * Passes the number as an Int twice, with two fixed string parts, to MessageFormatter.build.
 */
package app.render

import text.MessageFormatter

internal object PointFormatter : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? {
        val unit = (v as Number).toInt()
        return MessageFormatter.build(
            unit, unit, "u", ",v"
        )
    }
}

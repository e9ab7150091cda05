/*
 * Immutable record of a ring's index, optional code, name and index bounds.
 */
package app.render

class RingInfo(
    @JvmField val index: Int,
    @JvmField val code: String?,
    @JvmField val ringName: String,
    @JvmField val startIndex: Int,
    @JvmField val endIndex: Int
)

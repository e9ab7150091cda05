package app.util

object ArrayUtil {
    /** Sets every element of [array] to 0. */
    @JvmStatic
    fun clear(array: IntArray) {
        array.fill(0)
    }
}

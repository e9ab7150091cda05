// Stand-in for a renamed consumer interface (androidx.core Consumer).
package function

fun interface ResultConsumer {
    fun accept(value: Any?)
}

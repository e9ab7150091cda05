// Stand-in for a renamed Kotlin collection helper (app/frames/LayerGroup): sorts the list in place with
// the comparator.
package collections

object CollectionUtils {
    @JvmStatic
    fun <T> sort(comparator: Comparator<in T>, list: MutableList<T>) = list.sortWith(comparator)
}

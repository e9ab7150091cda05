// Stand-in for renamed value holders of the libraries merged into the project's classes.
package values

class ValueMap(val map: Map<String, Any?>) {
    companion object {
        @JvmField val EMPTY = ValueMap(emptyMap())
    }
}

class ValueMapBuilder(values: ValueMap) {
    val map = HashMap(values.map)
}

object ValueFactory {
    @JvmStatic
    fun of(value: Int): Any = value
}

// Stand-in for a renamed Kotlin runtime constant (app/detection/MultiAdapter's default target): the
// shared empty map.
package app.collections

object EmptyMaps {
    @JvmField
    val EMPTY: Map<Any?, Any?> = emptyMap()
}

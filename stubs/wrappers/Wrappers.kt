// Stand-in for a renamed wrapper helper of the libraries merged into the project's classes.
package wrappers

object Wrappers {
    @JvmStatic
    fun wrap(value: Any?): Any = java.util.concurrent.atomic.AtomicReference(value)
}

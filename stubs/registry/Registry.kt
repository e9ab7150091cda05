// Stand-in for a renamed registry of the libraries merged into the project's classes.
package registry

class Registry {
    val entries = LinkedHashMap<Any, Any?>()
}

// Stand-in for a renamed provider interface (javax.inject Provider style).
package inject

fun interface ServiceProvider {
    fun get(): Any?
}

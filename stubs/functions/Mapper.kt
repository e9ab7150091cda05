// Stand-in for a renamed function interface of the libraries merged into the project's classes.
package functions

fun interface Mapper {
    fun apply(input: Any?): Any?
}

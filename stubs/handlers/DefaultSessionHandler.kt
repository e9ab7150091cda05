// Stand-in for a renamed session handler of the libraries merged into c0_2.
package handlers

interface DefaultSessionHandler {
    fun stop()
}

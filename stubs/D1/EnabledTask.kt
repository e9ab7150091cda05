// Stand-in for a renamed library internal (a merged lambda class): kind 1 sets an F5.e_2's enabled flag.
package D1

class n_2(private val kind: Int, private val source: Any?, private val flag: Boolean) : Runnable {
    override fun run() {
        if (kind == 1) (source as F5.e_2).enabled = flag
    }
}

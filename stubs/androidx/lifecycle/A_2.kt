// Stand-in for a renamed observable value's posted update (SwitchRunnable kind 11 hands the value
// posted last to [k] on the main thread): [f] holds the pending value under lock [a], [k] when none.
package androidx.lifecycle

class A_2 {
    companion object {
        val k = Any()
    }

    val a = Any()
    var f: Any? = k
    var value: Any? = null
        private set

    fun k(value: Any?) {
        this.value = value
    }
}

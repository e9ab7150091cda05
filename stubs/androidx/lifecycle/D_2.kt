// Stand-in for a renamed lifecycle observer (app/bridge/DispatchRunnable kind 18 stops it watching a
// camera setting): it keeps the values it is told.
package androidx.lifecycle

class D_2 {
    val seen = ArrayList<Any?>()

    fun onChanged(value: Any?) {
        seen.add(value)
    }
}

// Stand-in for renamed lifecycle internals (app/render/DispatchTask kind 9): [P_2.e] runs the
// pending work of a [b0_2] and returns what it produced.
package androidx.lifecycle

open class b0_2(val work: () -> Any?)

object P_2 {
    fun e(owner: b0_2): Any? = owner.work()
}

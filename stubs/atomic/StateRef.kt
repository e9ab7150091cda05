// Stand-in for a renamed atomic reference (kotlinx atomicfu) of the libraries merged into c0_2.
package atomic

import java.util.concurrent.atomic.AtomicReference

class StateRef(initial: Any?) {
    private val ref = AtomicReference(initial)
    fun compareAndSet(expected: Any?, value: Any?) = ref.compareAndSet(expected, value)
    fun getAndSet(value: Any?): Any? = ref.getAndSet(value)
}

// Stand-in for a renamed library internal that CallbackDispatch kind 8 names: an owner of a queue.
package A

class a_2 {
    @JvmField val f: Any = ArrayDeque<Any?>()
}

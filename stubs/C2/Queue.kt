// Stand-in for a renamed library internal that CallbackDispatch kind 7 names: an owner of a queue.
package C2

class h_2 {
    @JvmField val f: Any = ArrayDeque<Any?>()
}

// Stand-in for renamed handle internals (app/bridge/MediaTask kind 27 releases two handles with [G_2.f]).
package P7

open class D_2 {
    @Volatile var released = false
}

object G_2 {
    @JvmStatic
    fun f(handle: D_2) {
        handle.released = true
    }
}

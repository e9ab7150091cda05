// Stand-in for a renamed camera2-pipe listener list (app/detection/MultiAdapter removes controllers from it
// under the list's own lock).
package app.listeners

class ListenerSet2 {
    val listeners: MutableList<Any?> = ArrayList()
}

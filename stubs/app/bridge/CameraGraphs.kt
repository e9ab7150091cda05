// Stand-in for renamed camera2-pipe internals that CallbackDispatch kinds 0 and 1 name: a holder of
// pending work, and the provider whose graph source creates one camera graph under its lock.
package app.bridge

class PendingWorkHolder {
    @JvmField var pending: Any? = null
}

class CameraGraphProvider {
    @JvmField val graphSource = GraphSource()
}

class GraphSource {
    /** The lock the creation runs under. */
    @JvmField val c = Any()

    /** Set once a graph has been created. */
    @JvmField var d = false

    @JvmField var config: E.q_2? = null
    @JvmField var id: E.v_2? = null

    /** Creates the graph for [config] under [id]; gives the id of the created graph. */
    fun c(config: E.q_2, id: E.v_2): E.v_2 {
        this.config = config
        this.id = id
        d = true
        return id
    }
}

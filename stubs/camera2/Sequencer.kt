// Stand-in for renamed camera2-pipe internals: a creation sequencer guarded by a coroutine mutex
// and the states of a node it creates.
package camera2

import kotlinx.coroutines.sync.Mutex

enum class AnimNode { PENDING, CREATING, CREATED }

class Sequencer {
    val mutex = Mutex()
}

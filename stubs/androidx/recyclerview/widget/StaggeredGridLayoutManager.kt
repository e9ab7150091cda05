// Stand-in for the staggered grid layout (SwitchRunnable kind 14 checks it for gaps): [s0] answers
// whether a gap was found and clears it.
package androidx.recyclerview.widget

class StaggeredGridLayoutManager {
    var hasGaps = false

    fun s0(): Boolean {
        val found = hasGaps
        hasGaps = false
        return found
    }
}

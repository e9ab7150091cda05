/*
 * Records a long into one of six stat groups chosen by kind. It adds the value to the group's sum,
 * folds it into the group's accumulator through StatUpdate with a per-group constant, and counts
 * it. Kind 2 instead looks a name up in the renderer registry.
 */
package app.render

internal class StatsRecorder(private val kind: Int, private val owner: FrameRenderer) : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = when (kind) {
        0 -> {
            val value = (v as Number).toLong()
            val stats = owner.stats
            // Sum, accumulator and count are three separate atomic updates, so a concurrent reader
            // can see them out of step.
            stats.sumA.addAndGet(value)
            stats.accA.updateAndGet(StatUpdate(value, 10))
            stats.cntA.incrementAndGet()
            Unit
        }
        1 -> {
            val value = (v as Number).toLong()
            val stats = owner.stats
            stats.sumB.addAndGet(value)
            stats.accB.updateAndGet(StatUpdate(value, 12))
            stats.cntB.incrementAndGet()
            Unit
        }
        2 -> GlUtil.lookup(owner.registry, v as String)
        3 -> {
            val value = (v as Number).toLong()
            val stats = owner.stats
            stats.sumC.addAndGet(value)
            stats.accC.updateAndGet(StatUpdate(value, 8))
            stats.cntC.incrementAndGet()
            Unit
        }
        4 -> {
            val value = (v as Number).toLong()
            val stats = owner.stats
            stats.sumD.addAndGet(value)
            stats.accD.updateAndGet(StatUpdate(value, 11))
            stats.cntD.incrementAndGet()
            Unit
        }
        5 -> {
            val value = (v as Number).toLong()
            val stats = owner.stats
            stats.sumE.addAndGet(value)
            stats.accE.updateAndGet(StatUpdate(value, 7))
            stats.cntE.incrementAndGet()
            Unit
        }
        else -> {
            // Any kind other than 0 to 5 lands in group F.
            val value = (v as Number).toLong()
            val stats = owner.stats
            stats.sumF.addAndGet(value)
            stats.accF.updateAndGet(StatUpdate(value, 9))
            stats.cntF.incrementAndGet()
            Unit
        }
    }
}

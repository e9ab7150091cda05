package app.render

/**
 * kind picks the stage. For kinds 0, 1, 3, 4, 5 and any other value, the number is added to that
 * stage's total, folded into its aggregate with a per-stage LongAccumulatorOp code, and its count
 * is incremented; Unit is returned. Kind 2 instead returns GlUtil.readAssetText for the string.
 */
class CounterUpdater(val session: FrameRenderer, val kind: Int) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        when (kind) {
            0 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.stage0Total.addAndGet(v); stats.stage0Aggregate.updateAndGet(LongAccumulatorOp(v, 9)); stats.stage0Count.incrementAndGet() }
            1 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.stage1Total.addAndGet(v); stats.stage1Aggregate.updateAndGet(LongAccumulatorOp(v, 10)); stats.stage1Count.incrementAndGet() }
            2 -> return GlUtil.readAssetText(session.context, it as String)
            3 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.stage3Total.addAndGet(v); stats.stage3Aggregate.updateAndGet(LongAccumulatorOp(v, 11)); stats.stage3Count.incrementAndGet() }
            4 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.stage4Total.addAndGet(v); stats.stage4Aggregate.updateAndGet(LongAccumulatorOp(v, 8)); stats.stage4Count.incrementAndGet() }
            5 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.stage5Total.addAndGet(v); stats.stage5Aggregate.updateAndGet(LongAccumulatorOp(v, 7)); stats.stage5Count.incrementAndGet() }
            else -> { val v = (it as Number).toLong(); val stats = session.stats; stats.stage6Total.addAndGet(v); stats.stage6Aggregate.updateAndGet(LongAccumulatorOp(v, 12)); stats.stage6Count.incrementAndGet() }
        }
        return Unit
    }
}

package app.render

/**
 * kind picks the stage. For kinds 0, 1, 3, 4, 5 and any other value, the number is added to that
 * stage's total, folded into its aggregate with a per-stage LongAccumulatorOp code, and its count
 * is incremented; Unit is returned. The stages are the renderer's CaptureStats GPU timings, kinds
 * 0, 1, 3, 4, 5, 6 in the order CaptureStats lists them (mask, smooth, composite, warp, sticker,
 * forehead). Kind 2 instead returns GlUtil.readAssetText for the string.
 */
class CounterUpdater(val session: FrameRenderer, val kind: Int) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        when (kind) {
            0 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.maskGpuSumNs.addAndGet(v); stats.maskGpuMaxNs.updateAndGet(LongAccumulatorOp(v, 9)); stats.maskGpuSamples.incrementAndGet() }
            1 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.smoothGpuSumNs.addAndGet(v); stats.smoothGpuMaxNs.updateAndGet(LongAccumulatorOp(v, 10)); stats.smoothGpuSamples.incrementAndGet() }
            2 -> return GlUtil.readAssetText(session.context, it as String)
            3 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.compositeGpuSumNs.addAndGet(v); stats.compositeGpuMaxNs.updateAndGet(LongAccumulatorOp(v, 11)); stats.compositeGpuSamples.incrementAndGet() }
            4 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.warpGpuSumNs.addAndGet(v); stats.warpGpuMaxNs.updateAndGet(LongAccumulatorOp(v, 8)); stats.warpGpuSamples.incrementAndGet() }
            5 -> { val v = (it as Number).toLong(); val stats = session.stats; stats.stickerGpuSumNs.addAndGet(v); stats.stickerGpuMaxNs.updateAndGet(LongAccumulatorOp(v, 7)); stats.stickerGpuSamples.incrementAndGet() }
            else -> { val v = (it as Number).toLong(); val stats = session.stats; stats.foreheadGpuSumNs.addAndGet(v); stats.foreheadGpuMaxNs.updateAndGet(LongAccumulatorOp(v, 12)); stats.foreheadGpuSamples.incrementAndGet() }
        }
        return Unit
    }
}

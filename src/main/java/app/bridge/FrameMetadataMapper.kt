package app.bridge

/**
 * Builds a [FrameMetadataTask] for each frame's metadata.
 *
 * @property owner Host that supplies the metadata target.
 * @property enabled Flag passed along with the wrapped task.
 */
class FrameMetadataMapper(
    @JvmField val owner: MetadataListenerHost,
    @JvmField val enabled: Boolean
) : (Any?) -> Any? {

    /**
     * Throws ClassCastException unless result is F.r_2; every task built here shares the same
     * owner.
     */
    override fun invoke(result: Any?): Any? {
        val frameMetadata = result as F.r_2
        val task = FrameMetadataTask(frameMetadata, owner)
        val target = owner.metadataTarget
        frameMetadata.a.frameNumber
        // enabled is passed unchanged and is the same for every frame.
        return R.e0_2.a(w.w_2(target, task), enabled)
    }
}

package app.effects

import app.render.BufferHolder
import app.render.FrameInfo
import zalrelin.webrtc.CameraFrameCapturer

import android.opengl.GLES30

import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * target must be a CameraFrameCapturer, or the casts below throw ClassCastException.
 */
class FrameForwarder(private val target: FrameSource) {

    fun deliverFrame(frame: BufferHolder) {
        val capturer = target as CameraFrameCapturer
        if (!capturer.running) {
            // A stopped capturer releases the frame at once instead of holding its buffer.
            frame.release()
            return
        }
        var releaseCallback: Runnable
        // One release callback per frame, looked up by identity and reused.
        synchronized(capturer.tracked) {
            val tracked = capturer.tracked
            releaseCallback =
                tracked.getOrPut(frame) { Runnable { frame.release() } } as Runnable
        }
        val i420Buffer = JavaI420Buffer.wrap(
                frame.width, frame.height, frame.planeY, frame.stride,
                frame.planeU, frame.stride, frame.planeV, frame.stride, releaseCallback)
        val videoFrame = VideoFrame(i420Buffer, 0, capturer.toCaptureTime(frame.timestampNs))
        capturer.observer.onFrameCaptured(videoFrame)
        // Drops this reference. The release callback runs when the last holder of the buffer
        // releases it.
        videoFrame.release()
        capturer.frameCount++
    }

    fun queueBuffers(frame: FrameInfo) {
        val capturer = target as CameraFrameCapturer
        val pending: Int
        // Deliver queued frames whose fence has already signalled, oldest first.
        while (capturer.pendingCount > 0 &&
                GLES30.glClientWaitSync(capturer.fences[0], 0, 0L) != GLES30.GL_TIMEOUT_EXPIRED) {
            capturer.deliverFrame()
        }
        // Queue full: wait up to 30 ms for the oldest fence, then deliver it either way.
        if (capturer.pendingCount == 2) {
            // 30000000 ns is 30 ms. The flush bit submits pending commands so that the fence can
            // signal.
            if (GLES30.glClientWaitSync(capturer.fences[0], GLES30.GL_SYNC_FLUSH_COMMANDS_BIT, 30000000L) == GLES30.GL_TIMEOUT_EXPIRED) {
                capturer.fenceTimeouts++
            }
            capturer.deliverFrame()
        }
        // Append to the pending queue (slot = pendingCount).
        pending = capturer.pendingCount++
        capturer.textureIds[pending] = frame.textureId
        capturer.textureWidths[pending] = frame.width
        capturer.textureHeights[pending] = frame.height
        capturer.timestampsNs[pending] = frame.timestampNs
        capturer.fences[pending] = frame.fence
    }
}

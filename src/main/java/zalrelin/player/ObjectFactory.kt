/*
 * Creates objects through a factory whose kind picks what each call returns. Any kind other than 0
 * and 1 gives a MediaCodec.BufferInfo.
 */
package zalrelin.player

import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import animutil.FrameTimer
import kotlin.jvm.internal.Lambda

/**
 * Shared initializers: a main-thread handler, a frame timer and a codec buffer info.
 */
class ObjectFactory(arity: Int, val kind: Int) : Lambda<Any>(arity), () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> return Handler(Looper.getMainLooper())
            1 -> return FrameTimer()
            else -> return MediaCodec.BufferInfo()
        }
    }

    companion object {
        /**
         * Each constant is a factory, not a shared object: every invoke builds a fresh instance.
         */
        @JvmField val MAIN_HANDLER = ObjectFactory(0, 0)
        @JvmField val FRAME_TIMER = ObjectFactory(0, 1)
        @JvmField val BUFFER_INFO = ObjectFactory(0, 2)
    }
}

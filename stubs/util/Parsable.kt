// Stand-in for renamed media parsing utilities (byte and bit readers, timestamp adjuster, shared
// constants).
package util

class ParsableBytes(var data: ByteArray = ByteArray(0)) {
    var offset = 0
    var limit = data.size

    fun bytesLeft() = limit - offset
    /**
     * Sets the position with no bounds check, unlike the library's setPosition, which rejects
     * positions below 0 or past the limit.
     */
    fun setPosition(position: Int) { offset = position }
    fun skipBytes(count: Int) { offset += count }
    fun readUnsignedByte() = data[offset++].toInt() and 0xFF
    fun readUnsignedShort() = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readBytes(target: ByteArray, targetOffset: Int, length: Int) {
        System.arraycopy(data, offset, target, targetOffset, length)
        offset += length
    }

    fun resetSize(size: Int) {
        if (data.size < size) data = ByteArray(size)
        offset = 0
        limit = size
    }

    fun resetData(bytes: ByteArray, size: Int) {
        data = bytes
        offset = 0
        limit = size
    }
}

class ParsableBits(val data: ByteArray, private val limit: Int) {
    private var bitPosition = 0

    fun setPosition(position: Int) { bitPosition = position * 8 }
    fun skipBits(count: Int) { bitPosition += count }

    fun readBits(count: Int): Int {
        var value = 0
        repeat(count) {
            val bit = (data[bitPosition / 8].toInt() shr (7 - bitPosition % 8)) and 1
            value = (value shl 1) or bit
            bitPosition++
        }
        return value
    }
}

/** Turns 90 kHz stream timestamps into microseconds. */
class TimestampAdjust(private val offsetUs: Long) {
    /**
     * Plain scaling plus a fixed offset; the library's adjustTsTimestamp also unwraps the 33-bit
     * timestamp's wraparound.
     */
    fun adjustTsTimestamp(pts90kHz: Long) = pts90kHz * 1000000L / 90000L + offsetUs
}

object Utils {
    @JvmField val EMPTY_BYTES = ByteArray(0)
}

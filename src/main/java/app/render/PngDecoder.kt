/*
 * Decodes PNG bytes into a row-major RGBA byte array of width*4 bytes per row, and derives further
 * images from such arrays. decode walks the chunks, takes size and format from IHDR, joins all
 * IDAT data, inflates it and undoes each row's filter. Anything but 8-bit, non-interlaced RGBA
 * within maxDim on each side throws GfxException. buildMipmaps and premultiply only read the given
 * RgbaImage and return new ones.
 */
package app.render

import com.zalrelin.effects.GfxException
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater
import kotlin.math.max
import kotlin.math.min

internal object PngDecoder {

    private val signature = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )

    fun decode(png: ByteArray, maxDim: Int): RgbaImage {
        for (i in 0 until 8) if (png[i] != signature[i]) throw GfxException("E_STICKER", "not a PNG")
        var pos = 8
        var width = 0
        var height = 0
        val idat = ByteArrayOutputStream()
        // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and 4 trailing bytes,
        // so the next chunk starts 12 + length bytes on. Types other than IHDR, IDAT and IEND are
        // stepped over.
        while (pos + 8 <= png.size) {
            val length = readInt(png, pos)
            val type = String(png, pos + 4, 4, Charsets.US_ASCII)
            // A length with its top bit set comes back negative from readInt, so the first test
            // rejects it along with chunks running past the array end.
            if (length < 0 || pos + 12 + length > png.size) throw GfxException("E_STICKER", "truncated PNG chunk")
            when (type) {
                "IHDR" -> {
                    width = readInt(png, pos + 8)
                    height = readInt(png, pos + 12)
                    val bitDepth = png[pos + 16].toInt()
                    val colorType = png[pos + 17].toInt()
                    val interlace = png[pos + 20].toInt()
                    // Only colour type 6 at depth 8 gives exactly four bytes per pixel, which the
                    // stride and filter arithmetic below assume.
                    if (bitDepth != 8 || colorType != 6 || interlace != 0)
                        throw GfxException("E_STICKER", "PNG must be 8-bit RGBA, non-interlaced")
                    if (width <= 0 || height <= 0 || width > maxDim || height > maxDim)
                        throw GfxException("E_STICKER", "bad PNG size ${width}x${height}")
                }
                "IDAT" -> idat.write(png, pos + 8, length)
                "IEND" -> break
            }
            pos += 12 + length
        }
        // The inflated data has one filter byte before each row, so width 3 and height 2 give a
        // stride of 12 and a raw size of 2 * 13 = 26.
        val stride = width * 4
        val raw = ByteArray(height * (stride + 1))
        val inflater = Inflater()
        try {
            inflater.setInput(idat.toByteArray())
            var produced = 0
            // inflate may return fewer bytes than asked for, so it is called in a loop. Zero
            // output while more input or a dictionary is needed ends the loop early, and the check
            // below reports that shortfall.
            while (produced < raw.size && !inflater.finished()) {
                val n = inflater.inflate(raw, produced, raw.size - produced)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                produced += n
            }
            if (produced < raw.size) throw GfxException("E_STICKER", "truncated PNG data")
        } finally {
            inflater.end()
        }
        val pixels = ByteArray(stride * height)
        for (y in 0 until height) {
            val filter = raw[y * (stride + 1)].toInt() and 0xFF
            val src = y * (stride + 1) + 1
            val dst = y * stride
            for (i in 0 until stride) {
                val x = raw[src + i].toInt() and 0xFF
                // a is the decoded byte one pixel to the left, bVal the byte directly above and c
                // the byte above-left. Each is 0 outside the image, as the standard PNG filters
                // require.
                val a = if (i >= 4) pixels[dst + i - 4].toInt() and 0xFF else 0
                val bVal = if (y > 0) pixels[dst - stride + i].toInt() and 0xFF else 0
                val c = if (i >= 4 && y > 0) pixels[dst - stride + i - 4].toInt() and 0xFF else 0
                val v = when (filter) {
                    0 -> x
                    1 -> x + a
                    2 -> x + bVal
                    3 -> x + (a + bVal) / 2
                    4 -> {
                        // Paeth predictor: a = 10, bVal = 20 and c = 5 give p = 25 and distances
                        // 15, 5 and 20, so bVal is added. Ties prefer a, then bVal.
                        val p = a + bVal - c
                        val pa = kotlin.math.abs(p - a)
                        val pb = kotlin.math.abs(p - bVal)
                        val pc = kotlin.math.abs(p - c)
                        x + if (pa <= pb && pa <= pc) a else if (pb <= pc) bVal else c
                    }
                    else -> throw GfxException("E_STICKER", "bad PNG filter $filter")
                }
                // Sums can pass 255, and keeping the low byte gives the modulo-256 result, e.g. x
                // = 200 with a = 100 stores 44.
                pixels[dst + i] = (v and 0xFF).toByte()
            }
        }
        return RgbaImage(width, height, pixels)
    }

    /**
     * Each level halves both sides, rounding down but never below 1, and stops after the first 1x1
     * level, so 5x3 yields 5x3, 2x1 and 1x1. The base image itself is the first element.
     */
    fun buildMipmaps(base: RgbaImage): ArrayList<RgbaImage> {
        val levels = arrayListOf(base)
        var previous = base
        while (previous.width > 1 || previous.height > 1) {
            val nextWidth = max(1, previous.width shr 1)
            val nextHeight = max(1, previous.height shr 1)
            val downsampled = ByteArray(nextWidth * nextHeight * 4)
            val source = previous.pixels
            for (y in 0 until nextHeight) {
                val y0 = min(y * 2, previous.height - 1)
                val y1 = min(y * 2 + 1, previous.height - 1)
                for (x in 0 until nextWidth) {
                    val x0 = min(x * 2, previous.width - 1)
                    val x1 = min(x * 2 + 1, previous.width - 1)
                    val offset0 = (y0 * previous.width + x0) * 4
                    val offset1 = (y0 * previous.width + x1) * 4
                    val offset2 = (y1 * previous.width + x0) * 4
                    val offset3 = (y1 * previous.width + x1) * 4
                    val destination = (y * nextWidth + x) * 4
                    for (channel in 0 until 4) {
                        val sum = (source[offset0 + channel].toInt() and 0xFF) +
                            (source[offset1 + channel].toInt() and 0xFF) +
                            (source[offset2 + channel].toInt() and 0xFF) +
                            (source[offset3 + channel].toInt() and 0xFF)
                        // Adding 2 rounds the average of four to nearest: a sum of 6 gives 2, and
                        // the largest sum, 1020, still gives 255.
                        downsampled[destination + channel] = ((sum + 2) shr 2).toByte()
                    }
                }
            }
            previous = RgbaImage(nextWidth, nextHeight, downsampled)
            levels.add(previous)
        }
        return levels
    }

    /**
     * Reads four bytes as a big-endian 32-bit value, the byte order PNG uses for chunk fields.
     */
    private fun readInt(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 24) or ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)

    /**
     * Scales R, G and B by alpha/255, rounded to nearest, and keeps alpha, e.g. colour 200 at
     * alpha 128 becomes (25600 + 127) / 255 = 100.
     */
    fun premultiply(img: RgbaImage): RgbaImage {
        val src = img.pixels
        val out = ByteArray(src.size)
        var i = 0
        while (i < src.size) {
            val a = src[i + 3].toInt() and 0xFF
            out[i + 0] = (((src[i + 0].toInt() and 0xFF) * a + 127) / 255).toByte()
            out[i + 1] = (((src[i + 1].toInt() and 0xFF) * a + 127) / 255).toByte()
            out[i + 2] = (((src[i + 2].toInt() and 0xFF) * a + 127) / 255).toByte()
            out[i + 3] = a.toByte()
            i += 4
        }
        return RgbaImage(img.width, img.height, out)
    }
}

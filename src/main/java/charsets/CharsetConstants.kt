package charsets

import java.nio.charset.Charset

/** Charsets the effects guard encodes and decodes its data with. */
object CharsetConstants {
    /** Text entries of the loaded bundle (shader sources). */
    @JvmField val TEXT: Charset = Charsets.UTF_8

    /** Licence tokens handed to the native check. */
    @JvmField val TOKEN: Charset = Charsets.UTF_8
}

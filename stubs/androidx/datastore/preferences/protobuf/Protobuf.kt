// Stand-in for the protobuf copy inside androidx.datastore (renamed internals W_2 MessageLite,
// i0_2 Schema, q_2 the coded output with its writer), which no registry serves under these names.
package androidx.datastore.preferences.protobuf

import java.io.OutputStream

interface W_2

interface i0_2<T> {
    fun c(message: T, writer: Any?)
}

class q_2(val out: OutputStream) {
    @JvmField var a: Any? = null

    /** Writes a field tag as a varint. */
    fun z(fieldNumber: Int, wireType: Int) {
        var value = (fieldNumber shl 3) or wireType
        while (value and 0x7F.inv() != 0) {
            out.write((value and 0x7F) or 0x80)
            value = value ushr 7
        }
        out.write(value)
    }
}

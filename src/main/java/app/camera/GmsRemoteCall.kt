/*
 * A RemoteCall whose behaviour is chosen by the integer kind, alongside string helpers that use
 * the stored value. In accept, kinds 3 and 4 and all other kinds each write value into a parcel
 * together with a callback that wraps the TaskCompletionSource, then send it with a different
 * transaction code. fromBitstream decodes a codec string from two header bytes and wraps it with
 * kind 6. appendTo and join use value as the separator, and toString brackets value only for kind
 * 2.
 */
package app.camera

import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.internal.auth.C1_2
import com.google.android.gms.internal.auth.H1_2
import com.google.android.gms.internal.auth.V_2
import com.google.android.gms.internal.auth.b_2
import com.google.android.gms.tasks.TaskCompletionSource
import core.StringUtil
import java.io.IOException
import java.util.Objects
import media.ByteReader
import remote.GpuDelegateHolder
import remote.ParcelHelper
import remote.RemoteClient
import remote.RemoteService
import remote.ResultCallback
import text.Interpolator

open class GmsRemoteCall : RemoteCall<Any?, Any?> {
    /**
     * Read by accept and toString to pick their branch.
     */
    val kind: Int
    /**
     * The string that accept sends, the separator that appendTo inserts, and the text that
     * toString brackets for kind 2.
     */
    var value: String? = null

    companion object {
        @JvmStatic
        fun toCharSequence(obj: Any?): CharSequence {
            // A null argument throws NullPointerException here instead of turning into the text
            // "null".
            Objects.requireNonNull(obj)
            return if (obj is CharSequence) obj else obj.toString()
        }

        // Builds a codec string such as "dvhe.05.06" from the profile and level bits.
        @JvmStatic
        fun fromBitstream(source: ByteReader): GmsRemoteCall? {
            // After two skipped bytes, codecConfig is the upper seven bits of byteA, and byteA's
            // low bit becomes bit 5 of the level. Example: byteA 0x0A gives config 5 with low bit
            // 0; byteB 0x30 shifted right 3 gives level 6.
            source.skipBytes(2)
            val byteA = source.readUnsignedByte()
            val codecConfig = byteA shr 1

            val byteB = source.readUnsignedByte()
            val byteC = (byteB shr 3) and 0x1F

            // The level ranges from 0 to 63.
            val combinedLevel = ((byteA and 0x01) shl 5) or byteC

            // Any config other than 4, 5, 7, 8, 9 or 10 returns null with no string built.
            val codecTag = when (codecConfig) {
                4, 5, 7, 8 -> "dvhe"
                9 -> "dvav"
                10 -> "dav1"
                else -> return null
            }

            // Values below 10 get a zero pad, so config 5 becomes ".05" while config 10 stays
            // ".10"; the level is padded the same way.
            val levelPrefix = if (codecConfig < 10) ".0" else "."
            val txtValue = Interpolator.finish(
                Interpolator.begin(codecTag).append(levelPrefix).append(codecConfig),
                if (combinedLevel < 10) ".0" else ".",
                combinedLevel
            )
            return GmsRemoteCall(txtValue, 6, false)
        }
    }

    constructor(callbackKind: Int) {
        this.kind = callbackKind
    }

    constructor(googleApi: GoogleApi<*>?, source: String?, callbackKind: Int) {
        this.kind = callbackKind
        this.value = source
    }

    constructor(value: String, callbackKind: Int) {
        this.kind = callbackKind
        this.value = value
    }

    constructor(signatureValue: String?, callbackKind: Int, isSignature: Boolean) {
        this.kind = callbackKind
        this.value = signatureValue
    }

    /**
     * The receiving side reads fields in write order. Kind 3 writes the callback before the string
     * and uses transaction 3. Kind 4 writes the string, then the callback binder, and uses
     * transaction 5. Every other kind uses that same order with a ResultCallback and transaction
     * 2.
     */
    override fun accept(obj: Any?, obj2: Any?) {
        when (kind) {
            3 -> {
                val currentValue = value
                val client = obj as C1_2
                @Suppress("UNCHECKED_CAST")
                val completionSource = obj2 as TaskCompletionSource<String>
                val service = client.service as H1_2
                val callback = b_2(1, completionSource)
                val parcel = service.zza()
                V_2.d(parcel, callback)
                parcel.writeString(currentValue)
                service.zzc(3, parcel)
            }
            4 -> {
                val client = obj as RemoteClient
                @Suppress("UNCHECKED_CAST")
                val completionSource = obj2 as TaskCompletionSource<Void?>
                val callback = GpuDelegateHolder(completionSource)
                val service = client.service as RemoteService
                val currentValue = value
                val parcel = service.obtainParcel()
                parcel.writeString(currentValue)
                ParcelHelper.marker
                parcel.writeStrongBinder(callback)
                service.transact(5, parcel)
            }
            else -> {
                val client = obj as RemoteClient
                @Suppress("UNCHECKED_CAST")
                val completionSource = obj2 as TaskCompletionSource<Boolean>
                val service = client.service as RemoteService
                val callback = ResultCallback(0, completionSource)
                val currentValue = value
                val parcel = service.obtainParcel()
                parcel.writeString(currentValue)
                ParcelHelper.marker
                parcel.writeStrongBinder(callback)
                service.transact(2, parcel)
            }
        }
    }

    override fun toString(): String {
        // For kind 2 the value is wrapped in angle brackets, so "x" gives "<x>".
        return if (kind == 2) {
            StringUtil.build(StringBuilder("<"), value, '>')
        } else {
            super.toString()
        }
    }

    /**
     * The separator goes only between elements. An empty iterator appends nothing, and a null
     * element throws in toCharSequence. With value ", " and elements a and b, the result is "a,
     * b".
     */
    fun appendTo(builder: StringBuilder, iterator: Iterator<*>) {
        val appendable: Appendable = builder
        try {
            if (iterator.hasNext()) {
                appendable.append(toCharSequence(iterator.next()))
                while (iterator.hasNext()) {
                    appendable.append(value)
                    appendable.append(toCharSequence(iterator.next()))
                }
            }
        } catch (exception: IOException) {
            // A StringBuilder does not throw IOException on append, so this catch only satisfies
            // the Appendable signature.
            throw AssertionError(exception)
        }
    }

    /**
     * Returns an empty string for an empty list.
     */
    fun join(list: List<*>): String {
        val iterator = list.iterator()
        val builder = StringBuilder()
        appendTo(builder, iterator)
        return builder.toString()
    }
}

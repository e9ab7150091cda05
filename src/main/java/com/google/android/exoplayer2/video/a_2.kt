/*
 * Each instance answers many unrelated callback interfaces, and the integer chosen at construction
 * decides which branch a method runs. Most methods either forward to another class's static method
 * or return a fixed value. onMessage takes its argument from the first element of a list message,
 * performs one action and always answers through the supplied reply with a list. reply then reads
 * such a list back and sorts it into success or error. The selector never changes, so each
 * instance must be built with the value that matches the interface it is used for.
 */
package com.google.android.exoplayer2.video

import adapters.Converter
import adapters.DelegateType
import adapters.Source
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import callbacks.Callback
import com.google.android.exoplayer2.Bundleable
import com.google.android.gms.internal.firebase_auth_api.W5_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.firebase.messaging.reporting.MessagingClientEventExtension
import com.google.firebase.platforminfo.LibraryVersionComponent
import com.google.mediapipe.proto.MediaPipeLoggingProto
import com.yalantis.ucrop.UCropActivity
import container.DefaultExtractor
import functions.Mapper
import insets.IndexTable
import insets.InsetsListener
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import io.flutter.view.i_2
import java.io.IOException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import listeners.Listener
import media.Evaluator
import media.Extractor
import messages.Request
import messages.Response
import raw.RawExtractor
import results.Results

/** Implements several callback interfaces at once; [a] selects which behaviour a call runs. */
class a_2(@JvmField val a: Int) : Bundleable.Creator<Bundleable?>, LibraryVersionComponent.VersionExtractor<Context>, Continuation<Any?, Any?>, Callback<Any?>, InsetsListener, Evaluator<Any?>, Source, DelegateType, Converter, Mapper<Any?>, i_2, Listener, BasicMessageChannel.Reply<Any?>, BasicMessageChannel.MessageHandler<Any?> {

    /**
     * The owner argument is discarded; only the selector is stored.
     */
    constructor(owner: Any?, a: Int) : this(a)

    override fun accept(obj: Any?) {
        // Rethrows the argument itself, so anything that is not an IOException fails with a
        // ClassCastException instead.
        throw (obj as IOException);
    }

    override fun onApplyWindowInsets(view: View?, insets: IndexTable?): IndexTable? {
        return UCropActivity.h(view, insets)
    }

    override fun evaluate(i1: Int, i2 : Int, i3:Int, i4: Int, i5: Int): Boolean {
        // Rejects every input, whatever the five values are.
        return false;
    }

    override fun fromBundle(bundle: Bundle): Bundleable {
        // Selector 0 rebuilds a ColorInfo from the bundle, and any other value rebuilds a
        // VideoSize.
        return when(a) {
            0 -> { ColorInfo.a(bundle) as Bundleable }
            else -> { VideoSize.a(bundle) as Bundleable }
        }
    }

    override fun then(task: Task<Any?>): Any? {
        // Selector 6 takes one processor path, and every other value takes the alternative one.
        return when(a) {
            6 -> { FcmBroadcastProcessor.d(task) }
            else -> { FcmBroadcastProcessor.c(task) }
        }
    }

    override fun apply(input: Any?): Any? {
        // Selectors 8 and 9 serialize their extension message to bytes. Any other value casts the
        // input to Void? and returns the default result without reading it.
        return when(a) {
            8 -> {
                (input as MessagingClientEventExtension).toByteArray()
            }
            9 -> {
                (input as MediaPipeLoggingProto.MediaPipeLogExtension).toByteArray()
            }
            else -> {
                input as Void?
                Results.DEFAULT
            }
        }
    }

    override fun extract(context: Context): String? {
        // Selectors 2, 3 and 4 each pick a different registrar lookup, and all other values use
        // the fourth one.
        return when(a) {
            2 -> { FirebaseCommonRegistrar.c(context) }
            3 -> { FirebaseCommonRegistrar.b(context) }
            4 -> { FirebaseCommonRegistrar.d(context) }
            else -> { FirebaseCommonRegistrar.a(context) }
        }
    }

    override fun convert(request: Request): Any {
        // The request is never read; every call returns the same response.
        return Response.EMPTY as Any;
    }

    override fun createExtractors(): Array<Extractor?> {
        // Selector 11 gives a one-element array holding a RawExtractor, and every other value
        // gives one holding a DefaultExtractor.
        return when(a) {
            11 -> { arrayOf(RawExtractor() as Extractor?) }
            else -> { arrayOf(DefaultExtractor() as Extractor?) }
        }
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // Selector 27 sends an Android Message, and 28 returns a certificate's encoded bytes. Any
        // other value tells a WebChromeClient that its custom view was hidden. Each branch reads
        // its argument from index 0 of the list message.
        when(a) {
            27 -> {
                val message_ : Message = (message as List<Any?>)[0] as Message
                // On success the reply is a one-element list holding null. Any Throwable is caught
                // and turned into a three-element error list instead of propagating.
                return reply.reply(try {
                    message_.sendToTarget()
                    listOf(null)
                } catch (e: Throwable) {
                    // An AndroidWebKitError supplies its own three fields. Any other throwable
                    // gives its class name, its description, and its cause together with the stack
                    // trace.
                    if (e is AndroidWebKitError) {
                        listOf(e.a, e.b, e.c)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                    }
                })
            }
            28 -> {
                val certificate: Certificate = (message as List<Any?>)[0] as Certificate
                return reply.reply(try {
                    val encoded: ByteArray = try {
                        certificate.encoded
                    } catch (e: CertificateEncodingException) {
                        // Wrapping the encoding failure lets the outer catch turn it into the
                        // three-element error reply.
                        throw RuntimeException(e)
                    }
                    // The encoded bytes are the single element of the success list.
                    listOf(encoded)
                } catch (e: Throwable) {
                    if (e is AndroidWebKitError) {
                        listOf(e.a, e.b, e.c)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                    }
                })
            }
            else -> {
            val callback: WebChromeClient.CustomViewCallback =
                (message as List<Any?>)[0] as WebChromeClient.CustomViewCallback
            return reply.reply(try {
                callback.onCustomViewHidden()
                listOf(null)
            } catch (e: Throwable) {
                if (e is AndroidWebKitError) {
                    listOf(e.a, e.b, e.c)
                } else {
                    listOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                }
            })
        }}
    }

    override fun reply(message : Any?) {
        // A reply that is not a list is treated as a channel failure and handled in the else
        // branch.
        if (message is List<*>) {
            val errorList: List<Any?> = message
            // A list with more than one element carries code, message and details as an error. A
            // one-element list is a success and is left alone.
            if (errorList.size > 1) {
                val error =
                    AndroidWebKitError(errorList[0] as String, errorList[1] as String, errorList[2] as String?)
                Result.failure<Unit>(error)
            }
        } else {
            // Reports a "channel-error" code, and the message names the channel that could not be
            // reached.
            W5_2.z(
                "channel-error",
                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                ""
            )
        }
    }
}

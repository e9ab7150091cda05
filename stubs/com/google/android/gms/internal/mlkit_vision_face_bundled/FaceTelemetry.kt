// Stand-ins for ML Kit face detection's renamed option and telemetry types (app/detection/MultiAdapter:
// the optional-module API, its factory options and transport, the telemetry logger, the detector
// options and their builder, the event builder); the real ones are obfuscated under other names.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.content.Context
import app.mapping.ApplyTask
import app.mapping.UvMapper
import com.google.android.gms.common.internal.LibraryVersion
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class E7_2 {
    var a: String? = null
    var b: Byte = 0
}

class F7_2 {
    lateinit var a: String
}

class J7_2(val context: Context, val options: F7_2)

class L7_2(val context: Context, val preferences: UvMapper, val transport: J7_2, val g: String) {
    val e: Task<String> = Tasks.call(ApplyTask.INSTANCE) { LibraryVersion.getInstance().getVersion(g) }
    val i = HashMap<v5_2, Long>()
    val logged = ArrayList<Any>()
}

class W7_2(val a: Int, val b: Int, val c: Int, val d: Int, val e: Boolean, val f: Float)

enum class v5_2 { OPTIONAL_MODULE_FACE_DETECTION_CREATE }

enum class Z4_2 { NO_CLASSIFICATIONS, ALL_CLASSIFICATIONS }

enum class b5_2 { NO_LANDMARKS, ALL_LANDMARKS }

enum class a5_2 { NO_CONTOURS, ALL_CONTOURS }

enum class c5_2 { FAST, ACCURATE }

enum class t5_2 { TYPE_THICK }

class u5_2

class Y4_2 {
    var a: b5_2? = null
    var b: Z4_2? = null
    var c: c5_2? = null
    var d: a5_2? = null
    var e: Boolean = false
    var f: Float = 0f
}

class d5_2(val options: Y4_2)

class W4_2 {
    var a: d5_2? = null
    var b: u5_2? = null
}

class X4_2(val detector: W4_2)

class w5_2 {
    var c: t5_2? = null
    var d: X4_2? = null
}

// Stand-in for renamed Play services internals beside c0_2 (the settings observer, the settings
// Uri and the user-unlocked state), which no registry here serves.
package com.google.android.gms.internal.auth

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.UserManager

class W_2(handler: Handler?, val kind: Int) : ContentObserver(handler)

object X_2 {
    @JvmField val a: Uri = Uri.parse("content://com.google.android.gsf.gservices")
}

object Y_2 {
    @JvmField var a: UserManager? = null
    @JvmField var b = false
}

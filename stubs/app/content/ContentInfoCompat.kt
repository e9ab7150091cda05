// Stand-in for androidx.core ContentInfoCompat's private builder and wrapper interfaces (renamed;
// app/detection/MultiAdapter kinds 17 and 18) and the compat value that build() gives.
package app.content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

interface Stoppable {
    fun setLinkUri(uri: Uri?)
    fun setFlags(flags: Int)
    fun setExtras(bundle: Bundle?)
    fun build(): BuilderResult
}

interface Flushable {
    fun getContentInfo(): ContentInfo?
    fun getClip2(): ClipData?
    fun getSource2(): Int
    fun getFlags2(): Int
}

class BuilderResult(val compat: Flushable)

// Stand-in for androidx.core ContentInfoCompat's API 31 helpers (renamed; app/detection/MultiAdapter
// kind 17): each call goes to the platform ContentInfo.Builder.
package app.compat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

object LookCallbacks {
    fun createBuilder(data: ClipData, source: Int): ContentInfo.Builder = ContentInfo.Builder(data, source)

    fun setLinkUri(builder: ContentInfo.Builder, uri: Uri?) { builder.setLinkUri(uri) }

    fun setFlags(builder: ContentInfo.Builder, flags: Int) { builder.setFlags(flags) }

    fun setExtras(builder: ContentInfo.Builder, bundle: Bundle?) { builder.setExtras(bundle) }
}

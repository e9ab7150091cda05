// Stand-in for a renamed media manifest parser interface.
package upstream

import android.net.Uri
import datasource.SourceStream

interface StreamParser {
    fun parse(uri: Uri, stream: SourceStream): Any?
}

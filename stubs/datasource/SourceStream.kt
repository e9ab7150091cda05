// Stand-in for a renamed media data-source stream.
package datasource

import java.io.InputStream

class SourceStream(val input: InputStream)

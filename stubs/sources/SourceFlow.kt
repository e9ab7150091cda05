// Stand-in for a renamed kotlinx.coroutines flow of the libraries merged into the project's classes.
package sources

import stream.DataCollector

interface SourceFlow {
    suspend fun collect(collector: DataCollector<Any?>)
}

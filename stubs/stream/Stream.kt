// Stand-in for renamed kotlinx.coroutines flow interfaces.
package stream

interface DataCollector<T> {
    suspend fun emit(value: T)
}

interface DataFlow<T> {
    suspend fun collect(collector: DataCollector<T>)
}

/*
 * Creates a fixed pool of three threads built by NamedThreadFactory(1).
 */
package app.render

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ExecutorFactory : () -> ExecutorService {
    override fun invoke(): ExecutorService =
        Executors.newFixedThreadPool(3, NamedThreadFactory(1))
}

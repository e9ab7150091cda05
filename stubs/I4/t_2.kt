// Stand-in for a renamed camera-core future (app/render/CallbackAdapter kind 5 cancels it).
package I4

import java.util.concurrent.CompletableFuture

open class t_2 : CompletableFuture<Any?>()

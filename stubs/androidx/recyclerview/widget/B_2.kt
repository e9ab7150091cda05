// Stand-in for a renamed credentials callback (app/render/DispatchTask kind 3 hands it the
// "unsupported" failure through [b]); it keeps the failure it was given.
package androidx.recyclerview.widget

open class B_2 {
    @Volatile var failure: Exception? = null

    fun b(e: Exception) {
        failure = e
    }
}

// Stand-in for a media loader's owner (SwitchRunnable kind 8 tells it its loader was released).
package media

fun interface LoaderOwner {
    fun onLoaderReleased()
}

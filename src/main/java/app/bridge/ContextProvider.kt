package app.bridge

import android.content.Context
import java.io.File

/** The application context the effects pack works in, with the folder that holds the pack. */
class ContextProvider(val context: Context) {
    /** Parent of everything the pack downloader writes; removing it removes the pack. */
    val cacheParentDir: File get() = File(context.filesDir, "zalrelin_pack")
}

// Stand-in for the Facebook SDK's metadata view observer (app/bridge/MediaTask kind 11): [a] records
// the view the observer was asked to process.
package com.facebook.appevents.aam

import android.view.View

class MetadataViewObserver {
    val processed = ArrayList<View>()

    companion object {
        @JvmStatic
        fun a(view: View, observer: MetadataViewObserver) {
            observer.processed.add(view)
        }
    }
}

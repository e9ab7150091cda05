// Stand-in for a renamed image-cache setting (app/render/DispatchTask kind 11 builds its HTTP cache
// under [context]'s cache folder).
package app.images

import android.content.Context

class ImageCacheConfig(val context: Context)

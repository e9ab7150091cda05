// Stand-in for the ads SDK's renamed in-app purchase logger (app/bridge/DispatchRunnable's last kind):
// it starts logging only with a billing client wrapper, which no billing service here provides.
package com.facebook.appevents.iap

import android.content.Context
import kotlin.jvm.internal.Ref

class InAppPurchaseUtils {
    enum class BillingClientVersion { NONE, V1, V2_V4, V5_V7 }
}

object InAppPurchaseAutoLogger {
    var loggingVersion: InAppPurchaseUtils.BillingClientVersion? = null
        private set

    @JvmStatic
    fun a(wrapper: Ref.ObjectRef<*>?, version: InAppPurchaseUtils.BillingClientVersion?, context: Context?) {
        if (wrapper?.element == null || context == null) return
        loggingVersion = version
    }
}

// Stand-in for a renamed pair that a background work service's command processor holds
// (SwitchRunnable kinds 16/17): [c] the handler it posts to when the work is drained, [d] the service.
package com.google.android.gms.internal.play_billing

class s_2(val c: Any?, val d: Any?)

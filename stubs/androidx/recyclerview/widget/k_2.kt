// Stand-in for a renamed list fast-scroller (SwitchRunnable kind 12 fades it out): animator [z]
// and its state [A] (1 showing, 2 shown, 3 hiding).
package androidx.recyclerview.widget

import android.animation.ValueAnimator

class k_2 {
    val z: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    var A = 0
}

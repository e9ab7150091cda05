/*
 * A ResettableListener that ignores events. reset sets the counter's b field to 0 and reads its a
 * field.
 */
package app.bridge;

import com.google.android.gms.internal.mlkit_vision_face_bundled.f5_2;

public final class ResettableSlot implements ResettableListener {

    public final O7.b_2 counter = f5_2.b(0);

    @Override
    public final void onEvent(CaptureEvent event) {
    }

    @Override
    public final void reset() {
        O7.b_2 counter = this.counter;
        counter.b = 0;
        O7.f_2 current = counter.a;
        if (current != O7.e_2.a) {
            current.getClass();
        }
    }
}

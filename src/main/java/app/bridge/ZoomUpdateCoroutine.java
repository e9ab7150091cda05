/*
 * A coroutine body that reads camera state for a set of ids and derives a zoom level from the
 * stream configuration. It stores the level in owner under owner.lock and calls refresh only when
 * the level actually changed. An empty id set does nothing, and any missing piece of state falls
 * back to level 1.
 */
package app.bridge;

import capture.CameraInfoState;
import capture.CameraSnapshot;
import capture.StreamConfig;
import interop.CameraQuery;

import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ZoomUpdateCoroutine extends SuspendLambda implements Function2 {

    public final Set ids;
    public final BasisVectors owner;

    public ZoomUpdateCoroutine(Continuation completion, Set ids, BasisVectors owner) {
        super(2, completion);
        this.ids = ids;
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ZoomUpdateCoroutine(completion, ids, owner);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ZoomUpdateCoroutine coroutine = (ZoomUpdateCoroutine) create((CoroutineScope) p1, (Continuation) p2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);

        if (!ids.isEmpty()) {
            CameraQuery state = new CameraQuery(ids, true);

            // The snapshot is read only when the camera info reports it is available. Otherwise
            // cameraState stays null and the level stays 1.
            boolean isConnected = ((CameraInfoState) state.info.getValue()).isAvailable();
            CameraSnapshot cameraState = null;
            if (isConnected) {
                cameraState = (CameraSnapshot) state.snapshot.getValue();
            }

            int zoomLevel = 1;
            if (cameraState != null) {
                StreamConfig config = cameraState.config;
                if (config != null) {
                    // -1 means no value; fall back to 1
                    Integer maxZoom = config.level;
                    if (maxZoom == -1) {
                        maxZoom = null;
                    }
                    // For example, level 3 gives zoomLevel 3, while -1 is turned into null above
                    // and yields 1.
                    zoomLevel = maxZoom != null ? maxZoom.intValue() : 1;
                }
            }

            boolean changed;
            // Comparing and storing under the lock means two concurrent updates cannot both see
            // the old level and both write it.
            synchronized (owner.lock) {
                changed = owner.level != zoomLevel;
                if (changed) {
                    owner.level = zoomLevel;
                }
            }

            // refresh runs outside the lock and is skipped when the level is unchanged, so
            // repeated identical updates trigger no refresh.
            if (changed) {
                owner.refresh();
            }
        }

        return Unit.INSTANCE;
    }
}

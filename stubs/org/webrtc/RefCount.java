// Stand-in for WebRTC's reference counting (org.webrtc.RefCountDelegate): runs the release
// callback once, when the last reference goes.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

class RefCount {
    private final AtomicInteger refCount = new AtomicInteger(1);
    private final Runnable releaseCallback;

    RefCount(Runnable releaseCallback) { this.releaseCallback = releaseCallback; }

    void retain() {
        if (refCount.incrementAndGet() < 2) throw new IllegalStateException("retain() called on an object with refcount < 1");
    }

    void release() {
        int left = refCount.decrementAndGet();
        if (left < 0) throw new IllegalStateException("release() called on an object with refcount < 1");
        if (left == 0 && releaseCallback != null) releaseCallback.run();
    }

    int count() { return refCount.get(); }
}

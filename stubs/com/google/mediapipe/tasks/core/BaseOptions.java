// Stand-in for MediaPipe Tasks (com.google.mediapipe.tasks.core.BaseOptions): keeps the model source (an
// asset path or a buffer) and the delegate that the builder was given.
package com.google.mediapipe.tasks.core;

import java.nio.ByteBuffer;

public final class BaseOptions {
    private final Delegate delegate;
    private final String modelAssetPath;
    private final ByteBuffer modelAssetBuffer;

    private BaseOptions(Builder builder) {
        delegate = builder.delegate;
        modelAssetPath = builder.modelAssetPath;
        modelAssetBuffer = builder.modelAssetBuffer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Delegate delegate = Delegate.CPU;
        private String modelAssetPath;
        private ByteBuffer modelAssetBuffer;

        public Builder setDelegate(Delegate value) {
            delegate = value;
            return this;
        }

        public Builder setModelAssetPath(String value) {
            modelAssetPath = value;
            return this;
        }

        public Builder setModelAssetBuffer(ByteBuffer value) {
            modelAssetBuffer = value;
            return this;
        }

        /**
         * This stub builds whatever was set, while MediaPipe's build() throws
         * IllegalArgumentException unless exactly one model source is given.
         */
        public BaseOptions build() {
            return new BaseOptions(this);
        }
    }
}

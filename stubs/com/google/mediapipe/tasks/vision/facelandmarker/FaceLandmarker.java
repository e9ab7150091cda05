// Stand-in for MediaPipe Tasks (com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker): only
// its options builder, which keeps the confidence thresholds it is given.
package com.google.mediapipe.tasks.vision.facelandmarker;

public final class FaceLandmarker {
    private FaceLandmarker() {
    }

    public static final class FaceLandmarkerOptions {
        private FaceLandmarkerOptions() {
        }

        /**
         * Unlike MediaPipe's builder, this one has no build(), so the thresholds it stores are
         * never read.
         */
        public static final class Builder {
            private Float minFaceDetectionConfidence;
            private Float minFacePresenceConfidence;
            private Float minTrackingConfidence;

            public Builder setMinFaceDetectionConfidence(Float value) {
                minFaceDetectionConfidence = value;
                return this;
            }

            public Builder setMinFacePresenceConfidence(Float value) {
                minFacePresenceConfidence = value;
                return this;
            }

            public Builder setMinTrackingConfidence(Float value) {
                minTrackingConfidence = value;
                return this;
            }
        }
    }
}

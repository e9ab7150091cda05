// Stand-in for MediaPipe Tasks (com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult):
// the landmarks of each face found in one image.
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

public final class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;

    private FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) {
        this.faceLandmarks = faceLandmarks;
    }

    /**
     * This create takes only the landmarks, while MediaPipe's also takes blendshapes,
     * transformation matrices and a timestamp.
     */
    public static FaceLandmarkerResult create(List<List<NormalizedLandmark>> faceLandmarks) {
        return new FaceLandmarkerResult(faceLandmarks);
    }

    public List<List<NormalizedLandmark>> faceLandmarks() {
        return faceLandmarks;
    }
}

/*
 * Declares the camera session operations a caller needs: suspending batch processing of a list,
 * session creation for a width and height, and setting the zoom.
 */
package app.bridge;

import capture.RequestOptions;

import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public interface CameraSessionOps {
    Object processBatch(List list, int width, RequestOptions request,
                        int layoutDirection, int start, int end,
                        ContinuationImpl completion);

    SessionHandle createSession(int width, int height);

    void setZoom(int zoom);
}

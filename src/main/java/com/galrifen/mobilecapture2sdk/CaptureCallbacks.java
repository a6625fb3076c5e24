/*
 * Declares the events a capture session reports: camera lifecycle, auto-snap, image taken, status
 * text, failures, and crop start and stop.
 */
package com.galrifen.mobilecapture2sdk;

public interface CaptureCallbacks {
    void cameraStarted();
    void cameraStopped();
    void cameraPaused();
    void autoSnap();
    void cameraOpenFailed(String message);
    void imageTaken();
    void captureStatus(String details);
    void captureFailed();
    void cropStarted();
    void cropStopped();
}

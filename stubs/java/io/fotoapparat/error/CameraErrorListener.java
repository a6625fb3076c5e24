// Stand-in for the Fotoapparat camera library (io.fotoapparat): camera error callback.
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {
    void onError(CameraException e);
}

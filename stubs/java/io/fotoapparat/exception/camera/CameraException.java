// Stand-in for the Fotoapparat camera library (io.fotoapparat): camera failure.
package io.fotoapparat.exception.camera;

public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }
}

// Stand-in for the Fotoapparat camera library (io.fotoapparat): builder of the stand-in camera.
package io.fotoapparat;

import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

public class FotoapparatBuilder {
    private CameraErrorListener errorListener;
    private FrameProcessor frameProcessor;

    FotoapparatBuilder() {
    }

    /**
     * The view is ignored and no preview is drawn; the library renders the live preview into it.
     */
    public FotoapparatBuilder into(CameraView cameraView) {
        return this;
    }

    public FotoapparatBuilder focusView(FocusView focusView) {
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public FotoapparatBuilder frameProcessor(FrameProcessor processor) {
        frameProcessor = processor;
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat(errorListener, frameProcessor);
    }
}

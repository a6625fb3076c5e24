// Stand-in for the Fotoapparat camera library (io.fotoapparat): receives preview frames on a worker thread.
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}

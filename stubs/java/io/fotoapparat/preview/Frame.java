// Stand-in for the Fotoapparat camera library (io.fotoapparat): one NV21 preview frame.
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

public class Frame {
    private final Resolution size;
    private final byte[] image;

    public Frame(Resolution size, byte[] image) {
        this.size = size;
        this.image = image;
    }

    public Resolution getSize() {
        return size;
    }

    public byte[] getImage() {
        return image;
    }
}

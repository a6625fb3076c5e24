// Stand-in for the Fotoapparat camera library (io.fotoapparat): a taken picture (JPEG bytes).
package io.fotoapparat.result;

public class Photo {
    public final byte[] encodedImage;

    public Photo(byte[] encodedImage) {
        this.encodedImage = encodedImage;
    }
}

// Stand-in for the Fotoapparat camera library (io.fotoapparat): result of takePicture (null photo on failure).
package io.fotoapparat.result;

public class PhotoResult {
    private final Photo photo;

    public PhotoResult(Photo photo) {
        this.photo = photo;
    }

    public PendingResult<Photo> toPendingResult() {
        return new PendingResult<>(photo);
    }
}

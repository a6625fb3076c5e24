package com.galrifen.cropit;

import android.graphics.Point;

/**
 * Crop corners in the pixels of the image as currently rotated. Each quarter turn moves the
 * corners with the image, so at a net rotation of 0 they are in the original image's pixels.
 */
public class CropData {
    final Corners corners;
    int width, height;
    // clockwise quarter turns from the original image, 0..3
    int turns;

    public CropData(Corners corners, int imageWidth, int imageHeight) {
        this.corners = corners;
        width = imageWidth;
        height = imageHeight;
    }

    public Corners getRotatedCorners() {
        return corners;
    }

    void rotate(boolean clockwise) {
        for (Point p : corners.points) {
            int x = p.x;
            if (clockwise) {
                p.x = height - p.y;
                p.y = x;
            } else {
                p.x = p.y;
                p.y = width - x;
            }
        }
        int w = width;
        width = height;
        height = w;
        turns = (turns + (clockwise ? 1 : 3)) % 4;
    }
}

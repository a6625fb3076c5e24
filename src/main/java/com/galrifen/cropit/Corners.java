package com.galrifen.cropit;

import android.graphics.Point;

/**
 * The four crop corners: [0] top-left, [1] top-right, [2] bottom-left, [3] bottom-right.
 */
public class Corners {
    public Point[] points;

    public Corners(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        points = new Point[] {topLeft, topRight, bottomLeft, bottomRight};
    }
}

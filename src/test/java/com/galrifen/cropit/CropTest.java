/*
 * Robolectric tests, drawing with native graphics, for the crop view. They check that quarter
 * turns and a touch drag leave the crop corners in image pixel coordinates. They also check that a
 * crop shape that is not convex draws its edges with the invalid paint. The view helper builds a
 * laid-out 400x300 view, so view and image pixels coincide before any turn, and corners prints the
 * corners for exact string comparison.
 */
package com.galrifen.cropit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    /** A 400x300 view showing a 400x300 image (scale 1) with corners TL, TR, BL, BR given as x, y pairs. */
    private static CropImageView view(int... xy) {
        CropImageView v = new CropImageView(RuntimeEnvironment.getApplication());
        // The bitmap, the CropData size and the layout are all 400x300, which keeps the image at
        // scale 1.
        v.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.RGB_565));
        v.setCropData(new CropData(new Corners(new Point(xy[0], xy[1]), new Point(xy[2], xy[3]),
                new Point(xy[4], xy[5]), new Point(xy[6], xy[7])), 400, 300));
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at exactly 400x300 gives the view the size that the touch
        // positions and drawn pixels below rely on.
        v.layout(0, 0, 400, 300);
        return v;
    }

    private static String corners(CropImageView v) {
        return Arrays.toString(v.getCropData().getRotatedCorners().points);
    }

    @Test
    public void quarterTurnsAndDragsKeepCornersInImagePixels() {
        CropImageView v = view(10, 20, 300, 25, 15, 200, 310, 190);
        String start = corners(v);
        // Corner 0 at (10, 20) becomes (300 - 20, 10) = (280, 10), and corner 3 at (310, 190)
        // becomes (110, 310).
        v.rotateRight();
        // shown turned right: (x, y) -> (300 - y, x), each corner keeping its index
        assertEquals("[Point(280, 10), Point(275, 300), Point(100, 15), Point(110, 310)]", corners(v));
        v.rotateLeft();
        assertEquals(start, corners(v));
        // Four right turns make a full turn, so the corners must come back exactly, with no
        // rounding drift.
        for (int i = 0; i < 4; i++) v.rotateRight();
        assertEquals(start, corners(v));

        // turned, the top-right corner dragged past the view's bottom-right stops at the image's top-right
        v.rotateRight();
        float[] p = {300, 25};
        // The corner's image position is mapped to view coordinates, where touches arrive.
        v.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // (450, 350) lies outside the 400x300 view, so the corner has to be clamped.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 450, 350, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 450, 350, 0));
        // Turning back first lets the assertions use unturned image coordinates, where (400, 0) is
        // the image's top-right and corner 0 must be untouched.
        v.rotateLeft();
        assertEquals(new Point(400, 0), v.getCropData().getRotatedCorners().points[1]);
        assertEquals(new Point(10, 20), v.getCropData().getRotatedCorners().points[0]);
    }

    private static int topEdgeColor(CropImageView v) {
        v.setEdgesPaint(paint(Color.GREEN));
        v.setInvalidEdgesPaint(paint(Color.RED));
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // In every case below the top edge runs along y = 50 through x = 200, inside the 6-pixel
        // stroke.
        return b.getPixel(200, 50);
    }

    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(6);
        return p;
    }

    @Test
    public void cornersThatAreNotConvexUseTheInvalidEdgesPaint() {
        // A plain rectangle, which is convex.
        assertEquals(Color.GREEN, topEdgeColor(view(50, 50, 350, 50, 50, 250, 350, 250)));
        // bottom-right pulled in above the diagonal: a dart
        assertEquals(Color.RED, topEdgeColor(view(50, 50, 350, 50, 50, 250, 120, 100)));
        // top corners swapped: the edges cross
        assertEquals(Color.RED, topEdgeColor(view(350, 50, 50, 50, 50, 250, 350, 250)));
    }
}

/*
 * Draws a bitmap through an image matrix built from a CropData's size and quarter-turn count, with
 * the crop quadrilateral on top; its corners live in that CropData in rotated-image pixels and are
 * edited in place. fit() derives one uniform scale and centring offset: vx/vy use them to place
 * corners, and onTouchEvent inverts them to move corners. fit must therefore run again whenever
 * the bitmap, the crop data, the rotation or the view size changes. A touch picks the nearest
 * corner on down, drags it on move and releases it on up. onDraw colours the edges by isValid and
 * shows the magnifier while a corner is held.
 */
package com.galrifen.cropit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap turned by whole quarter turns and fitted into the view, with a crop quadrilateral
 * whose corners are dragged with a finger. A magnifier shows the dragged corner's surroundings.
 */
public class CropImageView extends ImageView {
    /**
     * Perimeter order over the corner array's indices (TL, TR, BL, BR): TL→TR→BR→BL. Both edge
     * drawing and the convexity test use it, because walking the array order would cross the
     * diagonal.
     */
    private static final int[] RING = {0, 1, 3, 2};

    /**
     * Field initialisers run top to bottom, so dp must stay above the paints: paint() reads it for
     * the 2dp stroke width.
     */
    private final float dp = getResources().getDisplayMetrics().density;
    private Paint edgesPaint = paint(Color.GREEN, Paint.Style.STROKE);
    private Paint invalidEdgesPaint = paint(Color.RED, Paint.Style.STROKE);
    private Paint cornersPaint = paint(Color.WHITE, Paint.Style.FILL);
    private Paint activeCornerPaint = paint(Color.YELLOW, Paint.Style.FILL);
    private final Path lens = new Path();
    /**
     * Zoom of the magnifier relative to the view.
     */
    private float scaleFactor = 2;

    private CropData cropData;
    // image (as rotated) pixels -> view: scale, then offset
    private float scale, offX, offY;
    /**
     * Index into the corner array of the corner being dragged, or -1 when none. It also selects
     * which corner gets activeCornerPaint and the magnifier.
     */
    private int active = -1;
    /**
     * Offset from the finger to the corner at touch-down. It is added back on every move, so the
     * corner keeps its distance from the finger instead of jumping under it.
     */
    private float grabX, grabY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    private Paint paint(int color, Paint.Style style) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(style);
        p.setStrokeWidth(2 * dp);
        return p;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setEdgesPaint(Paint paint) {
        if (paint != null) edgesPaint = paint;
    }

    public void setInvalidEdgesPaint(Paint paint) {
        if (paint != null) invalidEdgesPaint = paint;
    }

    public void setCornersPaint(Paint paint) {
        if (paint != null) cornersPaint = paint;
    }

    public void setActiveCornerPaint(Paint paint) {
        if (paint != null) activeCornerPaint = paint;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fit();
    }

    public void setCropData(CropData cropData) {
        this.cropData = cropData;
        // A held index would otherwise point into the replaced corner set.
        active = -1;
        fit();
    }

    public CropData getCropData() {
        return cropData;
    }

    public void rotateRight() {
        rotate(true);
    }

    public void rotateLeft() {
        rotate(false);
    }

    private void rotate(boolean clockwise) {
        if (cropData == null) return;
        cropData.rotate(clockwise);
        // Drops the drag: the corners have moved in image pixels, so the grab offset no longer
        // matches.
        active = -1;
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    // Fits the rotated image into the view and sets the drawable's matrix to match.
    private void fit() {
        Drawable d = getDrawable();
        if (cropData == null || d == null || getWidth() == 0 || getHeight() == 0) return;
        float w = cropData.width, h = cropData.height;
        // Example: a 1080×1920 view and a 3000×4000 image give min(0.36, 0.48) = 0.36. The image
        // is then 1080×1440 on screen, with offX 0 and offY (1920 − 1440)/2 = 240.
        scale = Math.min(getWidth() / w, getHeight() / h);
        offX = (getWidth() - w * scale) / 2;
        offY = (getHeight() - h * scale) / 2;
        // With an odd turn count the current width and height are the original's height and width,
        // so they are swapped back when scaling the drawable to original pixels.
        boolean odd = cropData.turns % 2 == 1;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Matrix m = new Matrix();
        // drawable -> original image pixels -> turned -> view
        m.setScale((odd ? h : w) / r.width(), (odd ? w : h) / r.height());
        m.postRotate(90 * cropData.turns);
        // The rotation is about the origin, so mapping the bounds and shifting by their negated
        // top-left brings the turned image back to 0,0. For one turn of a 4000×3000 original, (x,
        // y) maps to (−y, x) and the bounds' left is −3000, so the shift is +3000. That is the
        // same (height − y, x) rule CropData.rotate applies to the corners.
        m.mapRect(r);
        m.postTranslate(-r.left, -r.top);
        m.postScale(scale, scale);
        m.postTranslate(offX, offY);
        setImageMatrix(m);
        invalidate();
    }

    /**
     * Maps image pixels to view coordinates; onTouchEvent applies the inverse.
     */
    private float vx(int i) {
        return offX + cropData.corners.points[i].x * scale;
    }

    private float vy(int i) {
        return offY + cropData.corners.points[i].y * scale;
    }

    // True when TL, TR, BR, BL turn the same way as the image does (convex and not mirrored).
    private boolean isValid() {
        Point[] p = cropData.corners.points;
        for (int i = 0; i < 4; i++) {
            Point a = p[RING[i]], b = p[RING[(i + 1) % 4]], c = p[RING[(i + 2) % 4]];
            // Cross product of edge a→b and edge b→c; with y pointing down, positive means a
            // clockwise turn on screen. Longs keep the product of two pixel differences from
            // overflowing int. Zero, as for collinear or coincident corners, counts as invalid.
            // Example: TL(0,0), TR(10,0), BR(10,10) gives 10·10 − 0·0 = 100.
            if ((long) (b.x - a.x) * (c.y - b.y) - (long) (b.y - a.y) * (c.x - b.x) <= 0) return false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // scale stays 0 until fit has run with a nonzero view size and a drawable, so nothing is
        // drawn before then.
        if (cropData == null || getDrawable() == null || scale == 0) return;
        Paint edges = isValid() ? edgesPaint : invalidEdgesPaint;
        for (int i = 0; i < 4; i++) {
            int a = RING[i], b = RING[(i + 1) % 4];
            canvas.drawLine(vx(a), vy(a), vx(b), vy(b), edges);
        }
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(vx(i), vy(i), 10 * dp, i == active ? activeCornerPaint : cornersPaint);
        }
        if (active >= 0) {
            drawMagnifier(canvas, vx(active), vy(active));
        }
    }

    // A circle in the top corner away from the finger showing the image around (px, py) zoomed.
    private void drawMagnifier(Canvas canvas, float px, float py) {
        // The lens radius is a fifth of the shorter side. The lens sits in the top corner on the
        // other half from the finger, so the finger does not cover it.
        float r = Math.min(getWidth(), getHeight()) / 5f, margin = 8 * dp;
        float cx = px < getWidth() / 2f ? getWidth() - r - margin : r + margin, cy = r + margin;
        lens.reset();
        lens.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(lens);
        canvas.drawColor(Color.BLACK);
        // In this order, the view point (px, py) lands on the lens centre, enlarged by
        // scaleFactor. Concatenating the image matrix then draws the drawable where it lies in the
        // view. Only the image is redrawn, so the crosshair below marks the corner.
        canvas.translate(cx, cy);
        canvas.scale(scaleFactor, scaleFactor);
        canvas.translate(-px, -py);
        canvas.concat(getImageMatrix());
        getDrawable().draw(canvas);
        // Restored before the ring and crosshair, so they are neither clipped nor zoomed.
        canvas.restore();
        canvas.drawCircle(cx, cy, r, edgesPaint);
        canvas.drawLine(cx - margin, cy, cx + margin, cy, activeCornerPaint);
        canvas.drawLine(cx, cy - margin, cx, cy + margin, activeCornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touches reach other views while there is nothing to drag.
        if (cropData == null || scale == 0) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a corner within 40dp of the finger can be grabbed; the strict comparison
                // keeps the lowest index on ties.
                float best = 40 * dp;
                active = -1;
                for (int i = 0; i < 4; i++) {
                    float dist = (float) Math.hypot(vx(i) - x, vy(i) - y);
                    if (dist < best) {
                        best = dist;
                        active = i;
                    }
                }
                // Declining the down means this view is not sent the rest of the gesture.
                if (active < 0) return false;
                grabX = vx(active) - x;
                grabY = vy(active) - y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (active < 0) return false;
                Point p = cropData.corners.points[active];
                // Inverts vx/vy, rounds to whole pixels and clamps to 0..width (and 0..height
                // below). Example: scale 0.36, offX 0, a finger at x 540 and grabX 0 give
                // round(1500) = 1500.
                p.x = clamp(Math.round((x + grabX - offX) / scale), cropData.width);
                p.y = clamp(Math.round((y + grabY - offY) / scale), cropData.height);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = -1;
                break;
            // Other actions, such as extra pointers, are consumed without a redraw.
            default:
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * Limits v to the range 0..max, both ends included.
     */
    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }
}

/*
 * Draws a camera overlay with three layers: four L-shaped corner guides inset from the view's
 * edges, the detected quad held in p1 to p4, and optional translucent dimming with a transparent
 * cutout. Callers set the public points and flags. onDraw recomputes the side inset from the
 * measured width on every pass. lineIsValid decides, edge by edge, whether an edge lies in the
 * border band near the guides, which switches that edge, or the guides, to the match colour.
 */
package com.galrifen.mobilecapture2sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class BoundaryView extends View {

    /**
     * Top and bottom guide inset in pixels; borderSpaceWidth is overwritten in every onDraw as
     * 8.3% of the measured width, e.g. 89 for a 1080-pixel-wide view.
     */
    public int borderSpaceHeight = 50;
    public int borderSpaceWidth;
    /**
     * Extra depth added to the border space when lineIsValid tests edges, so the band for a valid
     * edge is border space plus this margin deep.
     */
    public int borderSpaceValidMargin = 80;
    public int borderIndicatorLength = 50;
    public boolean showCornerIndicators = true;
    public boolean showDetectedBoundaries = true;
    public boolean showDarkBackgroundBehindCorners = false;

    public int darkBackgroundColor = Color.argb(100, 0, 0, 0);

    /**
     * Detected corners in view pixels, joined in order p1 to p4; onDraw tests only p1 for null and
     * then reads all four, so they must be set together.
     */
    public Point p1;
    public Point p2;
    public Point p3;
    public Point p4;

    Paint indicatorPaint = new Paint();
    private Paint cornerIndicatorNoMatchPaint = new Paint();
    private Paint cornerIndicatorMatchPaint = new Paint();

    private Paint boundaryNoMatchPaint = new Paint();
    private Paint boundaryMatchPaint = new Paint();
    private float boundaryLineThickness = 5;

    private Paint transparentColor = new Paint();
    private Paint clearColor = new Paint();
    Path backgroundPath = new Path();

    public BoundaryView(Context context) {
        super(context);
        init();
    }

    public BoundaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoundaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        cornerIndicatorNoMatchPaint.setColor(Color.WHITE);
        cornerIndicatorNoMatchPaint.setStrokeWidth(5);
        cornerIndicatorMatchPaint.setColor(Color.WHITE);
        cornerIndicatorMatchPaint.setStrokeWidth(5);
        int noMatchColor = Color.rgb(178,0,0);
        int matchColor = Color.rgb(0,178,0);
        boundaryNoMatchPaint.setColor(noMatchColor);
        boundaryNoMatchPaint.setStrokeWidth(5);
        boundaryMatchPaint.setColor(matchColor);
        boundaryMatchPaint.setStrokeWidth(5);
        transparentColor.setColor(darkBackgroundColor);
        transparentColor.setStyle(Paint.Style.FILL);
        clearColor.setAlpha(255);
        clearColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearColor.setStyle(Paint.Style.FILL);
        // A software layer gives the view its own offscreen buffer, so the CLEAR paint erases only
        // this view's dimming rather than punching through the window.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        System.out.println(getRootView());
    }

    public void setCornerIndicatorSettings(float width, int noMatch, int match) {
        cornerIndicatorNoMatchPaint.setStrokeWidth(width);
        cornerIndicatorNoMatchPaint.setColor(noMatch);
        cornerIndicatorMatchPaint.setStrokeWidth(width);
        cornerIndicatorMatchPaint.setColor(match);
    }

    public void setDetectedBoundarySettings(float lineWidth, int noMatch, int match) {
        boundaryLineThickness = lineWidth;
        boundaryNoMatchPaint.setStrokeWidth(boundaryLineThickness);
        boundaryNoMatchPaint.setColor(noMatch);
        boundaryMatchPaint.setStrokeWidth(boundaryLineThickness);
        boundaryMatchPaint.setColor(match);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        borderSpaceWidth = (int) (getMeasuredWidth() * .083);
        backgroundPath.reset();
        // With dimming on, the whole view is shaded and the guide rectangle between the insets is
        // cleared, so the cutout follows the guides rather than the detected quad.
        if (showDarkBackgroundBehindCorners) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), transparentColor);
            backgroundPath.moveTo(borderSpaceWidth, borderSpaceHeight);
            backgroundPath.lineTo(getWidth() - borderSpaceWidth, borderSpaceHeight);
            backgroundPath.lineTo(getWidth() - borderSpaceWidth, getHeight() - borderSpaceHeight);
            backgroundPath.lineTo(borderSpaceWidth, getHeight() - borderSpaceHeight);
            canvas.drawPath(backgroundPath, clearColor);
        }
        if (p1 != null && showDetectedBoundaries) {
            // Without guide dimming, the shade is cut out along the detected quad instead.
            if (!showDarkBackgroundBehindCorners) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), transparentColor);
                backgroundPath.moveTo(p1.x, p1.y);
                backgroundPath.lineTo(p2.x, p2.y);
                backgroundPath.lineTo(p3.x, p3.y);
                backgroundPath.lineTo(p4.x, p4.y);
                backgroundPath.lineTo(p1.x, p1.y);
                canvas.drawPath(backgroundPath, clearColor);
            }
            // Each edge is drawn in the match colour when lineIsValid accepts it, otherwise with
            // the no-match paint.
            canvas.drawLine(p1.x, p1.y,p2.x, p2.y, boundaryLineColor(boundaryNoMatchPaint,
                    lineIsValid(p1.x, p1.y,p2.x, p2.y)));
            canvas.drawLine(p2.x, p2.y,p3.x, p3.y, boundaryLineColor(boundaryNoMatchPaint,
                    lineIsValid(p2.x, p2.y,p3.x, p3.y)));
            canvas.drawLine(p3.x, p3.y,p4.x, p4.y, boundaryLineColor(boundaryNoMatchPaint,
                    lineIsValid(p3.x, p3.y,p4.x, p4.y)));
            canvas.drawLine(p4.x, p4.y,p1.x, p1.y, boundaryLineColor(boundaryNoMatchPaint,
                    lineIsValid(p4.x, p4.y,p1.x, p1.y)));
        }

        // draw corner indicators, last so that the dimming and its cutouts leave them whole
        if (showCornerIndicators) {
            indicatorPaint = cornerIndicatorNoMatchPaint;
            // Guides switch to the match paint only when boundary lines are hidden and either
            // opposite pair, p4-p1 with p2-p3 or p1-p2 with p3-p4, is valid on both edges.
            if (!showDetectedBoundaries && p1 != null && ((lineIsValid(p4.x,p4.y, p1.x,p1.y)
                    && lineIsValid(p2.x,p2.y,p3.x,p3.y))
                    || (lineIsValid(p1.x,p1.y,p2.x,p2.y)
                    && lineIsValid(p3.x,p3.y,p4.x,p4.y)))) {
                indicatorPaint = cornerIndicatorMatchPaint;
            }

            // Each guide is two strokes meeting at a corner inset by the border spaces; the 2 or 3
            // pixel overhangs make the strokes overlap at the joint.
            canvas.drawLine(borderSpaceWidth-2, borderSpaceHeight,
                    borderSpaceWidth+borderIndicatorLength, borderSpaceHeight, indicatorPaint);
            canvas.drawLine(borderSpaceWidth, borderSpaceHeight-2,
                    borderSpaceWidth, borderSpaceHeight+borderIndicatorLength, indicatorPaint);

            canvas.drawLine(getWidth()-borderSpaceWidth, borderSpaceHeight, getWidth()-(borderSpaceWidth+borderIndicatorLength)+2, borderSpaceHeight, indicatorPaint);
            canvas.drawLine(getWidth()-borderSpaceWidth, borderSpaceHeight-2, getWidth()-borderSpaceWidth, borderSpaceHeight+borderIndicatorLength, indicatorPaint);

            canvas.drawLine(getWidth()-borderSpaceWidth+3, getHeight()-borderSpaceHeight, getWidth()-(borderSpaceWidth+borderIndicatorLength), getHeight()-borderSpaceHeight, indicatorPaint);
            canvas.drawLine(getWidth()-borderSpaceWidth, getHeight()-borderSpaceHeight+2, getWidth()-borderSpaceWidth, getHeight()-(borderSpaceHeight+borderIndicatorLength), indicatorPaint);

            canvas.drawLine(borderSpaceWidth-2, getHeight()-borderSpaceHeight, borderSpaceWidth+borderIndicatorLength, getHeight()-borderSpaceHeight, indicatorPaint);
            canvas.drawLine(borderSpaceWidth, getHeight()-borderSpaceHeight-2, borderSpaceWidth, getHeight()-(borderSpaceHeight+borderIndicatorLength), indicatorPaint);
        }
    }

    /**
     * Returns true when both endpoints lie on the same outer side of the inner rectangle inset by
     * border space plus margin: both left of it, both above, both right or both below. With a
     * 1080-wide view the left limit is 89 + 80 = 169, so an edge with x values 100 and 150 is
     * valid.
     */
    private boolean lineIsValid(int x1, int y1, int x2, int y2) {
        if ((x1 >= borderSpaceWidth+borderSpaceValidMargin || x2 >= borderSpaceWidth+borderSpaceValidMargin)
                && (y1 >= borderSpaceHeight+borderSpaceValidMargin || y2 >= borderSpaceHeight+borderSpaceValidMargin)
                && (x1 <= getWidth()-(borderSpaceWidth+borderSpaceValidMargin) || x2 <= getWidth()-(borderSpaceWidth+borderSpaceValidMargin))
                && (y1 <= getHeight()-(borderSpaceHeight+borderSpaceValidMargin) || y2 <= getHeight()-(borderSpaceHeight+borderSpaceValidMargin))) {
            return false;
        }
        return true;
    }

    /**
     * Returns colorPaint unchanged for a non-matching edge; a matching edge gets a fresh Paint
     * with the match colour and the current boundary thickness, allocated anew on each draw.
     */
    private Paint boundaryLineColor(Paint colorPaint, boolean match) {
        Paint outPaint = colorPaint;
        if (match) {
            outPaint = new Paint();
            outPaint.setColor(boundaryMatchPaint.getColor());
            outPaint.setStrokeWidth(boundaryLineThickness);
        }
        return outPaint;
    }

}

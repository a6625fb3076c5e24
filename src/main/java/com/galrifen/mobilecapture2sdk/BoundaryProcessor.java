/*
 * Finds a document-like quadrilateral in live camera preview frames and reports it to a listener.
 * process hands one frame at a time to a background HandlerThread. That thread converts the NV21
 * bytes to RGB, shrinks and rotates them to portrait, and calls findBoundaries and drawBoundaries
 * under the squares lock. findBoundaries keeps the largest near-rectangular contour in squares and
 * tracks it over time, posting match when a steady shape stays in the guide area; drawBoundaries
 * scales that quad to BoundaryView's size and posts points. Both listener calls go through
 * uiHandler, so they run on the thread that built this object.
 */
package com.galrifen.mobilecapture2sdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class BoundaryProcessor {
    /**
     * Receives results on the uiHandler thread: points gets the four scaled corners, or four nulls
     * when nothing was found, and match signals a steady detection.
     */
    public interface ProcessListener {
        public void points(android.graphics.Point tl, android.graphics.Point tr, android.graphics.Point br, android.graphics.Point bl);
        public void match();
    }

    private ProcessListener listener;
    private BoundaryView boundaryView;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper; this
     * class must be constructed on a thread that has one, such as the UI thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Holds at most one quad, the latest best candidate in frame pixels; its own monitor is also
     * the lock that keeps findBoundaries and drawBoundaries paired.
     */
    public final List<MatOfPoint> squares = new ArrayList<MatOfPoint>();
    /**
     * Together with lastFoundMOP, records the quad last accepted inside the guide area; 0 and null
     * mean nothing is pending.
     */
    private long lastFoundMillis = 0;
    private MatOfPoint lastFoundMOP = null;

    public BoundaryProcessor(ProcessListener listener, BoundaryView boundaryView) {
        // processingThread is built by a field initializer, so it already exists here even though
        // it is declared further down; it must be started before getLooper can return its Looper.
        processingThread.start();
        processingHandler = new Handler(processingThread.getLooper());
        this.listener = listener;
        this.boundaryView = boundaryView;
    }

    /** Ends the background thread; frames that arrive afterwards are dropped. */
    public void quit() {
        processingThread.quit();
    }

    // ----- Frame Stream ----------------------------------------------------
    private HandlerThread processingThread = new HandlerThread("BoundaryProcessor");
    private Handler processingHandler;

    private Frame currentFrame;
    private volatile boolean isProcessing;
    /**
     * Drops the frame while a previous one is still being worked on or after the thread has quit,
     * so at most one Runnable is queued. isProcessing is volatile because it is set here on the
     * caller's thread and cleared on the processing thread.
     */
    public void process(Frame frame) {
        if (!isProcessing && this.processingThread.isAlive()) {
            isProcessing = true;
            this.currentFrame = frame;
            processingHandler.post(processFrame);
        }
    }

    private Runnable processFrame = new Runnable() {
        public void run() {
            try {
                // Picks a shrink factor from the frame size: 640x480 gives 2, 800x600 gives 3,
                // 1920x1080 gives 6, 1600x1600 gives 8, and 1300x1300 keeps 4.
                int downscalingFactor = 4;
                Resolution frameSize = currentFrame.getSize();
                if (frameSize.width > 480 && frameSize.height > 480) {
                    if (frameSize.width > 600 && frameSize.height > 600) {
                        if (frameSize.width > 1200 && frameSize.height > 1200) {
                            if (frameSize.width >= 1600 || frameSize.height >= 1600) downscalingFactor = 8;
                        } else {
                            downscalingFactor = 6;
                        }
                    } else {
                        downscalingFactor = 3;
                    }
                } else {
                    downscalingFactor = 2;
                }
                // NV21 stores a full-size Y plane followed by interleaved V and U at quarter size,
                // so the single-byte buffer needs 1.5 times the frame height in rows.
                Mat cMat = new Mat((int)(frameSize.height*1.5), frameSize.width, CvType.CV_8UC1);
                Mat imgMat = new Mat(frameSize.height / downscalingFactor, frameSize.width / downscalingFactor, CvType.CV_8UC4);
                cMat.put(0, 0, currentFrame.getImage());
                // width and height are rounded up so the target is even and the 2/3 step below
                // divides exactly; for 1920x1080 at factor 6, 1620/6 = 270 rows and 320 columns,
                // giving a 320x180 image.
                int width = cMat.cols()/downscalingFactor;
                int height = cMat.rows()/downscalingFactor;
                while ((width % 2) != 0) width ++;
                while ((height % 3) != 0) height ++;
                // Colour is converted before resizing, which would mix the interleaved V and U bytes.
                Imgproc.cvtColor(cMat, imgMat, Imgproc.COLOR_YUV2RGB_NV21);
                Imgproc.resize(imgMat, imgMat, new org.opencv.core.Size(width, height * 2 / 3));
                cMat.release();
                // ----- Transpose and flip the frame into portrait orientation -----
                org.opencv.core.Core.transpose(imgMat, imgMat);
                // Together with the transpose above, flip code 1 turns the image a quarter turn
                // clockwise; on the one model matched here, flip code 0 turns it counterclockwise
                // instead.
                if (Build.BRAND.equals("google") && Build.MANUFACTURER.equals("LGE") && Build.MODEL.equals("Nexus 5X")) {
                    org.opencv.core.Core.flip(imgMat, imgMat, 0);
                } else {
                    org.opencv.core.Core.flip(imgMat, imgMat, 1);
                }
                // Holding the lock across both calls lets drawBoundaries read exactly what
                // findBoundaries just stored.
                synchronized (squares) {
                    // After the quarter turn, rows follow frameSize.width, so both offsets work out to
                    // 100/downscalingFactor; at factor 6, 320*100/1920 = 16 pixels.
                    Mat mat = findBoundaries(imgMat, false, 1,
                            imgMat.height() * 100 / frameSize.width, imgMat.width() * 100 / frameSize.height);
                    // findBoundaries returns its resized copy, which the caller owns and releases.
                    mat.release();
                    drawBoundaries(imgMat);
                }
                imgMat.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reached after success or a caught failure, so one bad frame never blocks later ones.
            isProcessing = false;
        }
    };

    /**
     * Searches origMat, shrunk by downscaleFactor, for the largest convex four-sided contour with
     * near-right corners that sits inside the image and covers a useful part of it. The result
     * goes into squares, scaled back to origMat pixels; unless restartTime is true, it also
     * updates the stability tracking and may post match. horzOffset and vertOffset widen the edge
     * zones of the guide-area test. Returns the shrunk Mat, which the caller must release.
     */
    public Mat findBoundaries(Mat origMat, boolean restartTime, int downscaleFactor, int horzOffset, int vertOffset) {
        Mat smallMat = new Mat();
        Imgproc.resize(origMat, smallMat, new org.opencv.core.Size(
                origMat.cols() / downscaleFactor, origMat.rows() / downscaleFactor));
        Mat blurMat = new Mat();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        org.opencv.core.MatOfPoint rectMOP = null;
        int maxArea = 0;
        // A pyrDown followed by a pyrUp to the original size acts as a blur, suppressing fine
        // texture before edge detection.
        Imgproc.pyrDown(smallMat, blurMat, new org.opencv.core.Size(smallMat.cols()/2, smallMat.rows()/2));
        Imgproc.pyrUp(blurMat, blurMat, smallMat.size());
        // Each colour channel is searched separately, so an edge visible in only one channel still
        // yields contours; all candidates compete for the same maxArea.
        for( int c = 0; c < 3; c++ ) {
            int ch[] = {c, 0};
            Mat dstMat = new Mat(blurMat.size(), CvType.CV_8UC1);
            List<Mat> fromMat = new ArrayList<Mat>();
            List<Mat> toMat = new ArrayList<Mat>();
            fromMat.add(blurMat);
            toMat.add(dstMat);
            // Copies channel c of blurMat into channel 0 of the single-channel dstMat.
            org.opencv.core.Core.mixChannels(fromMat, toMat, new MatOfInt(ch));
            dstMat = toMat.get(0);
            Mat gray = new Mat();
            int thresh = 50;
            int threshold = 150;
            // Canny with thresholds 50 and 150 marks edges; the one-pass dilate below closes small
            // gaps so outlines form closed contours.
            Imgproc.Canny(dstMat, gray, thresh, threshold, 3, false );
            Imgproc.dilate(gray, gray, new Mat(), new Point(-1,-1), 1);
            Imgproc.findContours(gray.clone(), contours, new Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
            org.opencv.core.MatOfPoint2f approx = new org.opencv.core.MatOfPoint2f();
            for( int i = 0; i < contours.size(); i++ ) {      // test each contour
                org.opencv.core.MatOfPoint maybeRectMOP = new org.opencv.core.MatOfPoint();
                org.opencv.core.MatOfPoint2f contour2f = new org.opencv.core.MatOfPoint2f(contours.get(i).toArray());
                // Simplifies each contour with a tolerance of 2% of its perimeter, so a slightly
                // ragged page outline collapses to four vertices.
                Imgproc.approxPolyDP(contour2f, approx, Imgproc.arcLength(contour2f,  true) * 0.02, true);
                if( (int)approx.total() == 4 ) {
                    approx.convertTo(maybeRectMOP, CvType.CV_32S);// turn rectangles contour to Mat of points
                    org.opencv.core.Rect rect = Imgproc.boundingRect(maybeRectMOP); // bounding rectangle of rectangles contour
                    // Rejects quads whose bounding box touches or nearly touches the image border:
                    // x and y must exceed 2, and the far sides must stay more than 4 pixels
                    // inside.
                    if (rect.width < smallMat.width()-4 && rect.height < smallMat.size().height-4 && rect.x > 2 && rect.y > 2
                            && (rect.x+rect.width) < (smallMat.width()-4) && (rect.y+rect.height) < (smallMat.height()-4)) { // rejects rectangles of page
                        // Requires more than a quarter of one dimension and an eighth of the
                        // other; in a 180x320 image a 50x50 box passes (50 > 45, 50 > 40), while a
                        // 20x100 box fails both tests.
                        if ((rect.width > smallMat.width()/4 && rect.height > smallMat.height()/8) || (rect.width > smallMat.width()/8 && rect.height > smallMat.height()/4)) {
                            Point p[] = approx.toArray(); // get Mat as array of Point
                            int area = (int) Math.abs(Imgproc.contourArea(approx));   // absolute contour area
                            // Only a convex quad larger than every earlier candidate and above 500
                            // square pixels reaches the angle test.
                            if (area > maxArea && area > 500 && Imgproc.isContourConvex(maybeRectMOP)) {
                                double maxCosine = 0;
                                // j runs from 2 to 4 and tests the corner at p[j-1], which covers
                                // vertices 1, 2 and 3; a cosine below 0.2 keeps each tested angle
                                // within about 78.5 to 101.5 degrees.
                                for (int j = 2; j < 5; j++) {
                                    double cosine = Math.abs(angle(p[j % 4], p[j - 2], p[j - 1]));          // find maximum cosine of the angle between joint edges
                                    maxCosine = Math.max(maxCosine, cosine);
                                }
                                if (maxCosine < .2)  {                     // all corners are close to right angles
                                    // Scales the points back to origMat coordinates before
                                    // storing; with downscaleFactor 1 they are unchanged.
                                    org.opencv.core.Core.multiply(maybeRectMOP, new Scalar(downscaleFactor, downscaleFactor), maybeRectMOP);
                                    rectMOP = maybeRectMOP;
                                    maxArea = area;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Cleared on every call, so a frame with no quad leaves squares empty and drawBoundaries
        // reports nulls.
        synchronized (squares) {
            squares.clear();
        }
        if (rectMOP != null) {
            synchronized (squares) {
                squares.add(rectMOP);
            }
            if (!restartTime) {
                MatOfPoint lastFound = lastFoundMOP;
                // Runs only when more than 1200 ms have passed since the last accepted quad, or
                // when none is pending (lastFoundMillis 0); inside that window the tracking state
                // is left as is.
                if (lastFoundMillis < System.currentTimeMillis()-1200) {
                    if (lastFound != null) {
                        // match checking
                        if (Imgproc.matchShapes(lastFound, rectMOP, Imgproc.CONTOURS_MATCH_I1, 0) < .025) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    listener.match();
                                }
                            });
                        }
                    }
                    // check if image is in safe area
                    int zeroX = 0, xLess = 0, xGreater = 0, yLess = 0, yGreater = 0;
                    // det is a 5-pixel margin: zeroX counts corners within it of the left or top
                    // edge, and the other counters count corners within det plus the offset of
                    // each side.
                    int det = 5;
                    // mark matches and reset corner
                    for (Point p : rectMOP.toList()) {
                        if (p.x < det || p.y < det)
                            zeroX++;
                        if (p.x < det + horzOffset)
                            xLess++;
                        if (p.x > origMat.cols() - det - horzOffset)
                            xGreater++;
                        if (p.y < det + vertOffset)
                            yLess++;
                        if (p.y > origMat.rows() - det - vertOffset)
                            yGreater++;
                    }
                    // Accepted only if no corner hugs the top or left edge and at least two
                    // corners lie near each of the left and right sides, or near each of the top
                    // and bottom. Acceptance starts a new 1200 ms window; a rejection clears the
                    // pending quad.
                    if (zeroX == 0 && ((xLess >= 2 && xGreater >= 2) || (yLess >= 2 && yGreater >= 2))) {
                        lastFoundMOP = rectMOP;
                        lastFoundMillis = System.currentTimeMillis();
                    } else {
                        lastFoundMOP = null;
                        lastFoundMillis = 0;
                    }
                }
            }
        } else {
            // A frame with no quad resets tracking, so the next match needs two fresh detections
            // at least 1200 ms apart.
            lastFoundMOP = null;
            lastFoundMillis = 0;
        }
        return smallMat;
    }

    /**
     * Scales the stored quad from mat's pixel grid to BoundaryView's size and posts the four
     * points, or four nulls when squares is empty. Points keep the order approxPolyDP produced.
     * For example, a 180x320 mat and a 1080x1920 view give a factor of 6 on both axes.
     */
    private void drawBoundaries(Mat mat) {
        if (squares.size() > 0) {
            double mhs =  (double)boundaryView.getHeight() / (double) mat.rows();
            double mws = (double)boundaryView.getWidth() / (double) mat.cols();
            Point pnt[] = squares.get(0).toArray();
            Point tl = new Point(pnt[0].x * mws, pnt[0].y * mhs);
            Point tr = new Point(pnt[1].x * mws, pnt[1].y * mhs);
            Point br = new Point(pnt[2].x * mws, pnt[2].y * mhs);
            Point bl = new Point(pnt[3].x * mws, pnt[3].y * mhs);
            uiHandler.post(new Runnable() {
                public void run() {
                    listener.points(
                            new android.graphics.Point((int)tl.x, (int)tl.y),
                            new android.graphics.Point((int)tr.x, (int)tr.y),
                            new android.graphics.Point((int)br.x, (int)br.y),
                            new android.graphics.Point((int)bl.x, (int)bl.y));
                }
            });
        } else {
            uiHandler.post(new Runnable() {
                public void run() {
                    listener.points(null, null, null, null);
                }
            });
        }
    }

    /**
     * Returns the cosine of the angle at pt0 between the rays to pt1 and pt2; a right angle gives
     * 0, and the 1e-10 term keeps the division finite when two points coincide.
     */
    private double angle(Point pt1, Point pt2, Point pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        return (dx1*dx2 + dy1*dy2)/Math.sqrt((dx1*dx1 + dy1*dy1)*(dx2*dx2 + dy2*dy2) + 1e-10);
    }
}

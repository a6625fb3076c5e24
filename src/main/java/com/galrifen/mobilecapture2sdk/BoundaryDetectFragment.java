/*
 * Runs a camera preview that looks for a page's four corners in live frames, takes a photo when a
 * match is reported or when asked, and hands a perspective-corrected page image to a
 * ClientConnector. Preview frames go from the camera library to a BoundaryProcessor, whose
 * listener either moves the corner overlay in BoundaryView or starts a capture. A captured or
 * imported image is decoded to an OpenCV Mat, and its corners are found again or an inset
 * rectangle is assumed. The corners are then ordered from the top-left, and the page is either
 * warped at once on a worker thread or shown in a CropImageView for the user to adjust before
 * crop() warps it. Status and lifecycle events go to the optional CaptureCallbacks, most of them
 * posted through uiHandler.
 */
package com.galrifen.mobilecapture2sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galrifen.cropit.Corners;
import com.galrifen.cropit.CropData;
import com.galrifen.cropit.CropImageView;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.Photo;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.RotatedRect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class BoundaryDetectFragment extends Fragment {
    /**
     * Gives the size-limit settings and receives every finished page image; it is set only through
     * newInstance.
     */
    private ClientConnector clientConnector;
    /**
     * Optional listener; every use checks it for null, so it can be swapped or removed with
     * removeCaptureCallbacks at any time.
     */
    private CaptureCallbacks captureCallbacks;
    private Fotoapparat fotoapparat;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment; status updates and crop-view changes are posted through it.
     */
    private Handler uiHandler = new Handler();

    private CameraView cameraView;
    private BoundaryView boundaryView;
    private FocusView focusView;

    /**
     * True between start() and stop(); takePicture does nothing while it is false.
     */
    private boolean isPreviewing = false;
    private boolean torchOn = false;
    /**
     * Set by takeManualPicture and importPictureTaken and cleared only by disableCropping. While
     * it is set, a capture that finds no page still goes on with an inset rectangle and moves to
     * cropping instead of failing.
     */
    private boolean manual = false;
    private FrameLayout flashView;

    private CropImageView cropImageView;

    /**
     * Passed to the crop view in onViewCreated, so setCropZoomScaleFactor only takes effect if it
     * is called before the view is created.
     */
    private float cropZoomScaleFactor = 2;

    /**
     * showCropAfterAutosnap, showCropAfterManual and showScreenFlashOnTakePicture are read at
     * every capture. The other four are copied into BoundaryView once in onViewCreated, so
     * changing them later does not reach the overlay.
     */
    public boolean showCropAfterAutosnap = false;
    public boolean showCropAfterManual = true;
    public boolean showDarkBackgroundBehindCorners = false;
    public int darkBackgroundColor = Color.argb(100, 0, 0, 0);
    public boolean showCornerIndicators = true;
    public boolean showDetectedBoundaries = true;
    public boolean showScreenFlashOnTakePicture = true;

    /**
     * cropMat and cropSrc hold the image and its corner list while the user adjusts the crop; both
     * are set on the handler thread when cropping starts and are used by crop().
     */
    private Mat cropMat;
    private List<org.opencv.core.Point> cropSrc;
    private boolean isCropping;
    private BoundaryProcessor processor;
    private File importDir;

    public Fotoapparat getCamera() {
        return fotoapparat;
    }

    public boolean isCropping() {
        return isCropping;
    }

    /**
     * Like the other three paint setters, this only stores the paint; onViewCreated hands it to
     * the crop view, so it must be set before the view is created.
     */
    public void setCropEdgesPaint(Paint cropEdgesPaint) {
        this._cropEdgesPaint = cropEdgesPaint;
    }

    public Paint getCropEdgesPaint() {
        return _cropEdgesPaint;
    }

    public void setInvalidCropEdgesPaint(Paint invalidCropEdgesPaint) {
        this._invalidCropEdgesPaint = invalidCropEdgesPaint;
    }

    public Paint getInvalidCropEdgesPaint() {
        return _invalidCropEdgesPaint;
    }

    public void setCropCornersPaint(Paint cropCornersPaint) {
        this._cropCornersPaint = cropCornersPaint;
    }

    public Paint getCropCornersPaint() {
        return _cropCornersPaint;
    }

    public void setActiveCropCornerPaint(Paint activeCropCornersPaint) {
        this._activeCropCornersPaint = activeCropCornersPaint;
    }

    public Paint getActiveCropCornersPaint() {
        return _activeCropCornersPaint;
    }

    /**
     * Held here until onViewCreated passes them to CropImageView.
     */
    Paint _cropEdgesPaint;
    Paint _invalidCropEdgesPaint;
    Paint _cropCornersPaint;
    Paint _activeCropCornersPaint;

    /**
     * Builds a fragment without capture callbacks; they can be added later with
     * setCaptureCallbacks.
     */
    public static BoundaryDetectFragment newInstance(ClientConnector clientConnector) {
        return newInstance(clientConnector, null);
    }

    /**
     * The connector and callbacks are stored in fields, not in the fragment's arguments bundle.
     */
    public static BoundaryDetectFragment newInstance(ClientConnector clientConnector, CaptureCallbacks captureCallbacks) {
        BoundaryDetectFragment fragment = new BoundaryDetectFragment();
        fragment.clientConnector = clientConnector;
        fragment.captureCallbacks = captureCallbacks;
        return fragment;
    }

    public void setCaptureCallbacks(CaptureCallbacks captureCallbacks) {
        this.captureCallbacks = captureCallbacks;
    }

    public void removeCaptureCallbacks() {
        captureCallbacks = null;
    }

    public BoundaryDetectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_boundary_detect, container, false);
    }

    /**
     * Finds the views and builds the camera; the fragment's public display options, paints and
     * zoom factor are copied into the views here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cameraView = view.findViewById(R.id.camera_view);
        focusView = view.findViewById(R.id.focus_view);
        // The camera is built after cameraView and focusView are found, because the builder binds
        // to both.
        fotoapparat = createFotoapparat();

        boundaryView = view.findViewById(R.id.boundary_view);
        boundaryView.showCornerIndicators = showCornerIndicators;
        boundaryView.showDetectedBoundaries = showDetectedBoundaries;
        boundaryView.showDarkBackgroundBehindCorners = showDarkBackgroundBehindCorners;
        boundaryView.darkBackgroundColor = darkBackgroundColor;

        cropImageView = view.findViewById(R.id.crop_image_view);
        cropImageView.setScaleFactor(cropZoomScaleFactor);
        cropImageView.setEdgesPaint(_cropEdgesPaint);
        cropImageView.setInvalidEdgesPaint(_invalidCropEdgesPaint);
        cropImageView.setCornersPaint(_cropCornersPaint);
        cropImageView.setActiveCornerPaint(_activeCropCornersPaint);
        flashView = view.findViewById(R.id.flash_view);
    }

    @Override
    public void onStart() {
        super.onStart();

        start();
    }

    /**
     * Shared by onStart and resumeCamera; cameraStarted is reported only after the preview has
     * been started.
     */
    private void start() {
        if (processor == null) {
            // The processor is created once, reused across stop/start and ended in onDestroy. It
            // is set before fotoapparat.start(), so it is non-null when frames arrive.
            processor = new BoundaryProcessor(processListener, boundaryView);
        }
        fotoapparat.start();
        isPreviewing = true;
        if (captureCallbacks != null) {
            captureCallbacks.cameraStarted();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Passing false reports the camera as stopped, not paused; pauseCamera passes true
        // instead.
        stop(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ending the processor here rather than in onStop lets a stop/start cycle reuse the same
        // processor.
        if (processor != null) {
            processor.quit();
        }
    }

    /**
     * willResume only chooses the callback: cameraPaused when true, cameraStopped when false. The
     * camera is stopped either way.
     */
    private void stop(boolean willResume) {
        fotoapparat.stop();
        isPreviewing = false;
        if (captureCallbacks != null) {
            if (willResume) {
                captureCallbacks.cameraPaused();
            } else {
                captureCallbacks.cameraStopped();
            }
        }
    }

    /**
     * Camera errors go to cameraOpenFailed with the exception message, and every preview frame
     * goes to the BoundaryProcessor, which runs detection and reports back through
     * processListener.
     */
    private Fotoapparat createFotoapparat() {
        Fotoapparat fotoapparat = Fotoapparat.with(getActivity())
                .into(cameraView)
                .focusView(focusView)
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        if (captureCallbacks != null) {
                            captureCallbacks.cameraOpenFailed(e.getMessage());
                        }
                    }
                })
                .frameProcessor(new FrameProcessor() {
                    @Override
                    public void process(Frame frame) {
                        processor.process(frame);
                    }
                })
                .build();
        return fotoapparat;
    }

    public boolean toggleTorch() {
        return toggleTorch(false);
    }

    /**
     * forceOff always gives the off state; otherwise the torch state is flipped. For example,
     * torchOn true with forceOff false gives false. The stored state changes only after the
     * configuration update has been sent.
     */
    public boolean toggleTorch(boolean forceOff) {
        boolean newTorchState = (!forceOff && !torchOn);
        fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                .flash(newTorchState ? FlashSelectorsKt.torch() : FlashSelectorsKt.off())
                .build()
        );
        torchOn = newTorchState;
        return torchOn;
    }

    public void takeManualPicture() {
        manual = true;
        takePicture();
    }

    /**
     * The photo comes back through the listener. While it is taken, the optional flash overlay
     * fades up to 0.9 alpha and back down, 100 ms each way.
     */
    private void takePicture() {
        if (fotoapparat != null && isPreviewing) {
            WhenDoneListener<Photo> listener = new WhenDoneListener<Photo>() {
                @Override
                public void whenDone(Photo photo) {
                    if (photo != null) {
                        // The preview is paused with willResume true before the image is
                        // processed, so cameraPaused is reported and preview frames stop during
                        // detection.
                        stop(true);
                        MatOfByte mob = new MatOfByte(photo.encodedImage);
                        // The encoded bytes are kept next to the decoded Mat because the crop
                        // screen decodes its bitmap from them.
                        Mat mat = Imgcodecs.imdecode(mob, Imgcodecs.CV_LOAD_IMAGE_COLOR);
                        pictureTaken(mat, mob.toArray());
                    } else {
                        if (captureCallbacks != null) {
                            captureCallbacks.captureFailed();
                            captureCallbacks.captureStatus(getResources().getString(R.string.capture_could_not_find_page));
                        }
                    }
                }
            };
            fotoapparat.takePicture().toPendingResult().whenDone(listener);
            if (showScreenFlashOnTakePicture) {
                flashView.animate().alpha(0.9f).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        flashView.animate().alpha(0f).setDuration(100).start();
                    }
                }).start();
            }
        }
    }

    /**
     * Runs detection again on the full photo and takes one of three paths: failure with a camera
     * restart, a direct warp on a worker thread, or the interactive crop view. data is null for
     * imported images, and any Throwable resumes the camera and reports failure.
     */
    private void pictureTaken(final Mat mat, final byte[] data) {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (captureCallbacks != null) {
                        captureCallbacks.captureStatus(getResources().getString(R.string.capture_detecting_page));
                    }
                }
            });

            // the camera image is rotated relative to the view, so image height maps to view width
            final int gapY = mat.height() * 100 / boundaryView.getWidth();
            // Example: a 3000x4000 image in a view 1000 wide and 1500 high gives gapY =
            // 4000*100/1000 = 400 and gapX = 3000*100/1500 = 200. These are the image pixels that
            // match 100 view pixels.
            final int gapX = mat.width() * 100 / boundaryView.getHeight();
            processor.findBoundaries(mat, true, 4, gapY, gapX);

            // Holding the lock on processor.squares keeps the empty check, the fallback add and
            // the read of the first entry together.
            synchronized (processor.squares) {
                // With no page found, manual and crop-after-autosnap captures assume a rectangle
                // inset by gapX and gapY. With gaps 200 and 400 on a 3000x4000 image, its corners
                // are (200,400), (2800,400), (2800,3600) and (200,3600). Auto captures without
                // cropping go to the failure branch instead.
                if ((manual || showCropAfterAutosnap) && processor.squares.size() == 0) {
                    processor.squares.add(new MatOfPoint(
                            new org.opencv.core.Point(gapX, gapY),
                            new org.opencv.core.Point(mat.width() - gapX, gapY),
                            new org.opencv.core.Point(mat.width() - gapX, mat.height() - gapY),
                            new org.opencv.core.Point(gapX, mat.height() - gapY)
                    ));
                }
                if (processor.squares.size() > 0) {
                    // Only the first detected quadrilateral is used.
                    MatOfPoint square = processor.squares.get(0);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (captureCallbacks != null) {
                                captureCallbacks.captureStatus(getResources().getString(R.string.capture_saving_page));
                            }
                        }
                    });
                    MatOfPoint2f mmop = new MatOfPoint2f();
                    // minAreaRect needs floating-point points, so the integer contour is first
                    // converted to CV_32FC2.
                    square.convertTo(mmop, CvType.CV_32FC2);

                    RotatedRect minRect = Imgproc.minAreaRect(mmop);
                    final List<org.opencv.core.Point> src = mmop.toList();
                    // find the corner in the top-left quadrant so it can be moved to the front
                    int index = 0;
                    // A corner qualifies when neither its x nor its y is past the rectangle's
                    // center. If none qualifies, index stops at 4, and rotating the four-element
                    // list by -4 leaves it unchanged.
                    while(index < 4) {
                        if (src.get(index).x > minRect.center.x || src.get(index).y > minRect.center.y) {
                            index++;
                            if (index > 4) {
                                index = 0;
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // Rotating by -index moves the chosen corner to the front and keeps the cyclic
                    // order of the rest.
                    Collections.rotate(src, -index);
                    // If the second corner lies below the center, the list runs down the left side
                    // first; reversing and rotating by one keeps the top-left corner first and
                    // flips the direction. Example: [TL, BL, BR, TR] reverses to [TR, BR, BL, TL]
                    // and rotates to [TL, TR, BR, BL].
                    if (src.get(1).y > minRect.center.y) {
                        Collections.reverse(src);
                        Collections.rotate(src, 1);
                    }
                    final List<org.opencv.core.Point> srcPoints = new ArrayList<>();
                    // Copies each corner into a new Point with the same coordinates; this copied
                    // list is what the crop threads and the crop view receive.
                    for (int i = 0; i < src.size(); i++) {
                        srcPoints.add(new org.opencv.core.Point(0.0f + src.get(i).x * 1, 0.0f + src.get(i).y * 1));
                    }

                    // Crop-capable captures either warp at once when showCropAfterManual is false
                    // or open the crop view when it is true. Both branches return, so only auto
                    // captures reach the direct warp further down.
                    if (manual || showCropAfterAutosnap) {
                        if (!showCropAfterManual) {
                            // The output size comes from the corner distances: width runs from
                            // corner 0 to corner 1, and height from corner 0 to corner 3. Example:
                            // corners (0,0) and (300,400) are 500 apart.
                            final double width = Math.sqrt(Math.pow(srcPoints.get(1).x - srcPoints.get(0).x, 2) + Math.pow(srcPoints.get(1).y - srcPoints.get(0).y, 2));
                            final double height = Math.sqrt(Math.pow(srcPoints.get(3).x - srcPoints.get(0).x, 2) + Math.pow(srcPoints.get(3).y - srcPoints.get(0).y, 2));

                            // The destination is an axis-aligned rectangle of that size starting
                            // at the origin, in the same corner order as srcPoints.
                            final List<org.opencv.core.Point> destPoints = new ArrayList<>();
                            destPoints.add(new org.opencv.core.Point(0.0f, 0.0f));
                            destPoints.add(new org.opencv.core.Point(0.0f + width, 0.0f));
                            destPoints.add(new org.opencv.core.Point(0.0f + width, 0.0f + height));
                            destPoints.add(new org.opencv.core.Point(0.0f, 0.0f + height));

                            // The warp runs off the handler thread; imageTaken is posted
                            // afterwards even if finishWithCrop threw a JSONException.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        finishWithCrop(mat, srcPoints, width, height, destPoints);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (captureCallbacks != null) {
                                                captureCallbacks.imageTaken();
                                            }
                                        }
                                    });
                                }
                            });
                            thread.start();
                            return;
                        } else {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // RGB_565 stores two bytes per pixel instead of four, halving
                                    // the bitmap's memory. inJustDecodeBounds set to false makes
                                    // the decode return pixels, not only the size.
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = false;
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    options.inDither = true;
                                    Bitmap bmImage;
                                    // Imported images arrive with null data and are read back from
                                    // crop.jpg in the folder given to importImage.
                                    if (data != null) {
                                        bmImage = BitmapFactory.decodeByteArray(data, 0,  data.length, options);
                                        // On one device, matched by brand, manufacturer and model,
                                        // the photo bitmap is turned 180 degrees; finishWithCrop
                                        // also treats that device differently when it turns the
                                        // warped result.
                                        if (android.os.Build.BRAND.equals("google") && android.os.Build.MANUFACTURER.equals("LGE") && android.os.Build.MODEL.equals("Nexus 5X")) {
                                            Matrix m = new Matrix();
                                            m.postRotate(180);

                                            bmImage = Bitmap.createBitmap(bmImage, 0, 0, bmImage.getWidth(), bmImage.getHeight(), m, true);
                                        }
                                    } else {
                                        String filename = importDir.getAbsolutePath() + "/crop.jpg";
                                        bmImage = BitmapFactory.decodeFile(filename, options);
                                    }

                                    // If either side is above 2048 pixels, the crop view switches
                                    // to a software layer before the bitmap is set.
                                    if (bmImage.getHeight() > 2048 || bmImage.getWidth() > 2048) {
                                        System.out.println("Crop Bitmap larger than 2048x2048, switching to software layer");
                                        cropImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    }
                                    cropImageView.setImageBitmap(bmImage);
                                    cropImageView.setVisibility(View.VISIBLE);
                                    isCropping = true;
                                    // Coordinates are cut to ints for the android.graphics.Point
                                    // corners that the crop view uses.
                                    org.opencv.core.Point[] cropPointList = srcPoints.toArray(new org.opencv.core.Point[0]);

                                    Point p1 = new Point((int) cropPointList[0].x, (int) cropPointList[0].y);
                                    Point p2 = new Point((int) cropPointList[1].x, (int) cropPointList[1].y);
                                    Point p3 = new Point((int) cropPointList[2].x, (int) cropPointList[2].y);
                                    Point p4 = new Point((int) cropPointList[3].x, (int) cropPointList[3].y);

                                    // Corners receives p1, p2, p4, p3, so from top-left,
                                    // top-right, bottom-right, bottom-left it holds top-left,
                                    // top-right, bottom-left, bottom-right. crop() reads points 0,
                                    // 1, 3, 2 to get the first order back. The CropData is sized
                                    // to the Mat.
                                    CropData cropData = new CropData(new Corners(p1, p2, p4, p3), mat.width(), mat.height());
                                    cropImageView.setCropData(cropData);
                                    // The view is rotated right for display; crop() rotates it
                                    // back left before reading the corners, so they are read in
                                    // the orientation they were given.
                                    cropImageView.rotateRight();
                                    // cropSrc is the same list object as srcPoints and is cleared
                                    // and refilled in crop().
                                    cropSrc = srcPoints;
                                    cropMat = mat;
                                    if (captureCallbacks != null) {
                                        captureCallbacks.cropStarted();
                                    }
                                }
                            });
                            return;
                        }
                    }

                    // Auto capture without the crop view uses the same size and destination rule
                    // as above, then warps on a worker thread.
                    final double width = Math.sqrt(Math.pow(srcPoints.get(1).x - srcPoints.get(0).x, 2) + Math.pow(srcPoints.get(1).y - srcPoints.get(0).y, 2));
                    final double height = Math.sqrt(Math.pow(srcPoints.get(3).x - srcPoints.get(0).x, 2) + Math.pow(srcPoints.get(3).y - srcPoints.get(0).y, 2));

                    final List<org.opencv.core.Point> destPoints = new ArrayList<>();
                    destPoints.add(new org.opencv.core.Point(0.0f, 0.0f));
                    destPoints.add(new org.opencv.core.Point(0.0f + width, 0.0f));
                    destPoints.add(new org.opencv.core.Point(0.0f + width, 0.0f + height));
                    destPoints.add(new org.opencv.core.Point(0.0f, 0.0f + height));

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finishWithCrop(mat, srcPoints, width, height, destPoints);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (captureCallbacks != null) {
                                        captureCallbacks.imageTaken();
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                } else {
                    // No page was found, so the camera restarts and the failure is posted to the
                    // callbacks.
                    resumeCamera();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (captureCallbacks != null) {
                                captureCallbacks.captureFailed();
                                captureCallbacks.captureStatus(getResources().getString(R.string.capture_could_not_find_page));
                            }
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Any error thrown above is reported like a missing page, after the camera restarts.
            e.printStackTrace();
            resumeCamera();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (captureCallbacks != null) {
                        captureCallbacks.captureFailed();
                        captureCallbacks.captureStatus(getResources().getString(R.string.capture_could_not_find_page));
                    }
                }
            });
        }
    }

    /**
     * Must only be called while the crop view is showing, because cropSrc and cropMat are set when
     * cropping starts. The view is hidden, the adjusted corners are read back into cropSrc, and
     * the warp runs on a worker thread. isCropping is cleared only after the image has gone to the
     * connector.
     */
    public void crop() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (captureCallbacks != null) {
                    captureCallbacks.captureStatus(getResources().getString(R.string.capture_busy_crop));
                }
            }
        });
        cropImageView.setVisibility(View.INVISIBLE);
        // rotateLeft undoes the rotateRight from pictureTaken before getRotatedCorners is read.
        cropImageView.rotateLeft();
        Corners rotatedCorners = cropImageView.getCropData().getRotatedCorners();

        // Reading points in the order 0, 1, 3, 2 undoes the swap made when the CropData was built.
        // This gives top-left, top-right, bottom-right, bottom-left again.
        cropSrc.clear();
        cropSrc.add(new org.opencv.core.Point(rotatedCorners.points[0].x, rotatedCorners.points[0].y));
        cropSrc.add(new org.opencv.core.Point(rotatedCorners.points[1].x, rotatedCorners.points[1].y));
        cropSrc.add(new org.opencv.core.Point(rotatedCorners.points[3].x, rotatedCorners.points[3].y));
        cropSrc.add(new org.opencv.core.Point(rotatedCorners.points[2].x, rotatedCorners.points[2].y));
        // Same size rule as in pictureTaken: width from corner 0 to corner 1, height from corner 0
        // to corner 3.
        final double width = Math.sqrt(Math.pow(cropSrc.get(1).x - cropSrc.get(0).x, 2) + Math.pow(cropSrc.get(1).y - cropSrc.get(0).y, 2));
        final double height = Math.sqrt(Math.pow(cropSrc.get(3).x - cropSrc.get(0).x, 2) + Math.pow(cropSrc.get(3).y - cropSrc.get(0).y, 2));

        final List<org.opencv.core.Point> destPoints = new ArrayList<>();
        destPoints.add(new org.opencv.core.Point(0.0f, 0.0f));
        destPoints.add(new org.opencv.core.Point(0.0f + width, 0.0f));
        destPoints.add(new org.opencv.core.Point(0.0f + width, 0.0f + height));
        destPoints.add(new org.opencv.core.Point(0.0f, 0.0f + height));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    finishWithCrop(cropMat, cropSrc, width, height, destPoints);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isCropping = false;
                        if (captureCallbacks != null) {
                            captureCallbacks.imageTaken();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    public void disableCropping() {
        disableCropping(false);
    }

    /**
     * Clears the manual flag and crop state and hides the crop view; cropStopped is reported only
     * when cancel is true. The camera is not restarted here.
     */
    public void disableCropping(boolean cancel) {
        manual = false;
        isCropping = false;
        cropImageView.setVisibility(View.INVISIBLE);
        if (cancel) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (captureCallbacks != null) {
                        captureCallbacks.cropStopped();
                    }
                }
            });
        }
    }

    /**
     * Stops the preview and reports cameraPaused; resumeCamera starts it again and reports
     * cameraStarted.
     */
    public void pauseCamera() {
        stop(true);
    }

    public void resumeCamera() {
        start();
    }

    /**
     * Decodes the image and turns it a counterclockwise quarter turn (transpose, then flip around
     * the x-axis). It saves the result as crop.jpg in cacheDir, which the crop view reads back
     * because imported images carry no encoded bytes. The image then runs as a manual capture, so
     * a missing page still opens cropping with an inset rectangle.
     */
    public void importImage(byte[] data, File cacheDir) {
        MatOfByte mob = new MatOfByte(data);
        Mat mat = Imgcodecs.imdecode(mob, Imgcodecs.CV_LOAD_IMAGE_COLOR);
        Core.transpose(mat, mat);
        Core.flip(mat, mat, 0);
        importDir = cacheDir;
        String filename = cacheDir.getAbsolutePath() + "/crop.jpg";
        Imgcodecs.imwrite(filename, mat);

        importPictureTaken(mat);
    }

    private void importPictureTaken(final Mat mat) {
        manual = true;
        pictureTaken(mat, null);
    }

    /**
     * Maps the quadrilateral srcPoints onto destPoints, whose corners must be listed in the same
     * order, into a width x height result written back into mat. The result is then turned a
     * quarter turn, shrunk if the connector limits size, and handed to the connector. mat is
     * changed in place, so the caller's Mat holds the finished image afterwards.
     */
    private void finishWithCrop(Mat mat, List<org.opencv.core.Point> srcPoints, double width, double height, List<org.opencv.core.Point> destPoints) throws JSONException {
        Mat startM = Converters.vector_Point2f_to_Mat(srcPoints);
        Mat endM = Converters.vector_Point2f_to_Mat(destPoints);
        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(startM, endM);

        // Size takes width before height, so width becomes the column count of the warped image.
        Imgproc.warpPerspective(mat, mat, perspectiveTransform, new org.opencv.core.Size(width, height), Imgproc.INTER_CUBIC);

        // Transpose followed by flip code 1 (around the y-axis) turns the image a clockwise
        // quarter turn. The matched device gets flip code 0 (around the x-axis) instead, a
        // counterclockwise turn.
        Core.transpose(mat, mat);
        if (android.os.Build.BRAND.equals("google") && android.os.Build.MANUFACTURER.equals("LGE") && android.os.Build.MODEL.equals("Nexus 5X")) {
            Core.flip(mat, mat, 0);
        } else {
            Core.flip(mat, mat, 1);
        }

        double newWidth = mat.cols(), newHeight = mat.rows();
        // Only shrinks, never enlarges, and keeps the aspect ratio by taking the smaller scale
        // factor. Example: 3000x4000 with a 1500x1500 limit gives scale min(0.5, 0.375) = 0.375,
        // so 1125x1500.
        if (clientConnector.shouldLimitSize()) {
            int targetWidth = clientConnector.getLimitSizeWidth(), targetHeight = clientConnector.getLimitSizeHeight();
            if (targetWidth < newWidth || targetHeight < newHeight) {
                double scale = Math.min(targetWidth / newWidth, targetHeight / newHeight);
                newWidth = newWidth * scale;
                newHeight = newHeight * scale;
                Imgproc.resize(mat, mat, new org.opencv.core.Size(newWidth, newHeight), 0, 0, Imgproc.INTER_CUBIC);
            }
        }
        clientConnector.addCaptureImage(mat);
    }

    /**
     * Only affects a crop view created after this call.
     */
    public void setCropZoomScaleFactor(float cropZoomScaleFactor) {
        this.cropZoomScaleFactor = cropZoomScaleFactor;
    }

    /**
     * Forwards to the boundary overlay, which exists only after onViewCreated.
     */
    public void setCornerIndicatorSettings(float width, int noMatch, int match) {
        boundaryView.setCornerIndicatorSettings(width, noMatch, match);
    }

    public void setDetectedBoundarySettings(float lineWidth, int noMatch, int match) {
        boundaryView.setDetectedBoundarySettings(lineWidth, noMatch, match);
    }

    /**
     * match() is the auto-snap path: it reports autoSnap and a don't-move status, then takes a
     * picture, leaving manual as it is. points() copies the four detected corners into the overlay
     * and asks for a redraw.
     */
    BoundaryProcessor.ProcessListener processListener = new BoundaryProcessor.ProcessListener() {
        public void match() {
            if (captureCallbacks != null) {
                captureCallbacks.autoSnap();
                captureCallbacks.captureStatus(getResources().getString(R.string.capture_dont_move));
            }
            takePicture();
        }
        public void points(Point p1, Point p2, Point p3, Point p4) {
            boundaryView.p1 = p1;
            boundaryView.p2 = p2;
            boundaryView.p3 = p3;
            boundaryView.p4 = p4;
            boundaryView.invalidate();
        }
    };

    /**
     * Immutable width and height pair; neither value can change after construction.
     */
    public static class Size {
        private int width;
        private int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

/*
 * Robolectric tests of the capture screen, run against a server and a camera that sees a picture
 * file. Helpers draw photos with OpenCV, log in with one document type and open capture. The tests
 * then drive the camera fragment, the crop editor, importing, the torch button and the help
 * dialog. Each picture is written to a temp file whose path goes into the fotoapparat.picture
 * system property before capture starts. The after-hook stops the camera and clears that property
 * so the next test starts afresh. Saved pages are read back from the thumbnail path, and drags go
 * through the crop view's image matrix.
 */
package com.galrifen.mobilecapture2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrifen.cropit.CropImageView;
import com.galrifen.mobilecapture2sdk.BoundaryDetectFragment;
import com.galrifen.mobilecapture2sdk.BoundaryView;

import org.junit.After;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureActivityTest extends AppTest {
    /**
     * Degrees: RotatedRect takes degrees, and draw converts this value to radians to place the
     * dot.
     */
    private static final double ANGLE = 2;
    /**
     * Set by capture so that stopCamera can reach the camera after each test.
     */
    private CaptureActivity activity;

    @After
    public void stopCamera() {
        // The camera fragment is absent when capture never opened or the permission was denied.
        BoundaryDetectFragment f = activity == null ? null : camera(activity);
        if (f != null) f.getCamera().stop();
        System.clearProperty("fotoapparat.picture");
    }

    /** Writes a W x H dark ground with a light w x h page turned by ANGLE (none if w is 0), a dark dot near its top-left. */
    static void draw(File f, int W, int H, int w, int h) {
        nu.pattern.OpenCV.loadLocally(); // as CCService does, for a class that runs before any service
        Mat m = new Mat(H, W, CvType.CV_8UC3, new Scalar(40, 45, 40));
        if (w > 0) {
            Point c = new Point(W / 2, H / 2);
            Point[] p = new Point[4];
            // Fills p with the four corners of the w x h rectangle turned ANGLE degrees about the
            // frame centre.
            new RotatedRect(c, new Size(w, h), ANGLE).points(p);
            Imgproc.fillConvexPoly(m, new MatOfPoint(p), new Scalar(235, 235, 230));
            double a = Math.toRadians(ANGLE), dx = -.35 * w, dy = -.35 * h;
            // Rotates the offset (-0.35w, -0.35h) by the same angle, so the dot stays near the
            // page's top-left; for 800x740 the offset is (-280, -259) before turning.
            Point dot = new Point(c.x + dx * Math.cos(a) - dy * Math.sin(a), c.y + dx * Math.sin(a) + dy * Math.cos(a));
            // The radius is min(w, h) / 14, e.g. 740 / 14 = 52, and thickness -1 fills the circle.
            Imgproc.circle(m, dot, Math.min(w, h) / 14, new Scalar(20, 20, 20), -1);
        }
        Imgcodecs.imwrite(f.getPath(), m);
    }

    static File picture(int W, int H, int w, int h) throws Exception {
        File f = File.createTempFile("page", ".jpg");
        // The file is deleted when the JVM exits.
        f.deleteOnExit();
        draw(f, W, H, w, h);
        return f;
    }

    /** Logs in (one document type) and opens capture, whose camera sees a w x h page on 1200x900. */
    private CaptureActivity capture(boolean grant, int w, int h) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Sets the property before capture opens, so the camera's first frames show this drawing.
        System.setProperty("fotoapparat.picture", picture(1200, 900, w, h).getPath());
        activity = capture("one@example.com", "secret1", 0);
        // Advances the main looper clock 20 ms so that work posted after the grant runs.
        if (grant) later(20);
        return activity;
    }

    private static BoundaryDetectFragment camera(CaptureActivity a) {
        return fragment(a, "camera");
    }

    private static <T extends View> T in(CaptureActivity a, int id) {
        return camera(a).getView().findViewById(id);
    }

    private static String text(CaptureActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Mat savedPage(int i) throws Exception {
        // Assumes the full page sits beside its thumbnail under the same name without "_thumb".
        return Imgcodecs.imread(connector().getThumbnail(i).getPath().replace("_thumb.jpg", ".jpg"));
    }

    private static boolean dark(Mat page, double fx, double fy) {
        // fx and fy are fractions of the width and height; channel 0 below 120 counts as dark,
        // which separates the 40 ground and the 20 dot from the 235 page.
        return page.get((int) (fy * page.rows()), (int) (fx * page.cols()))[0] < 120;
    }

    /** Drags the crop corner shown at mat point (x, y) by (dx, dy) mat pixels. */
    private static void drag(CropImageView v, float x, float y, float dx, float dy) {
        float[] p = {x, y, x + dx, y + dy};
        // A single call maps both the start point and the end point, as pairs.
        v.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    @Test
    public void cameraOpensOnceThePermissionIsGranted() throws Exception {
        CaptureActivity a = capture(false, 0, 0);
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A denial must show the toast and create no camera fragment.
        a.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.error_cannot_open_camera_permissions), ShadowToast.getTextOfLatestToast());
        later(20);
        assertNull(camera(a));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        later(20);
        assertTrue(camera(a).isResumed());
        assertEquals(app.getString(R.string.title_fragment_capture), text(a, R.id.title));
    }

    /** Live threads that look for the page in preview frames. */
    private static long processors() {
        // Counts threads named BoundaryProcessor across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("BoundaryProcessor")).count();
    }

    @Test
    public void steadyPageIsSnappedStraightenedAndShown() throws Exception {
        // A baseline, so that threads left by other tests do not count against this one.
        long before = processors();
        CaptureActivity a = capture(true, 800, 740);
        BoundaryView view = in(a, R.id.boundary_view);
        waitFor(() -> view.p1 != null && view.getWidth() > 0 && Math.max(view.p1.x, view.p3.x) > 0);
        // the portrait preview shows the landscape frame turned right: the page spans x 7-93%, y 17-83%
        int[] box = {999, 999, 0, 0};
        // Builds the bounding box of the outline's four points, starting from 999 so that any
        // point shrinks it.
        for (android.graphics.Point q : new android.graphics.Point[] {view.p1, view.p2, view.p3, view.p4}) {
            box[0] = Math.min(box[0], q.x);
            box[1] = Math.min(box[1], q.y);
            box[2] = Math.max(box[2], q.x);
            box[3] = Math.max(box[3], q.y);
        }
        int w = view.getWidth(), h = view.getHeight();
        // Across the 900-pixel frame height the turned page spans about 740·cos 2° + 800·sin 2° ≈
        // 767, leaving about 66 pixels (7%) on each side; the tolerance is 8 view pixels.
        assertEquals(.07 * w, box[0], 8);
        assertEquals(.93 * w, box[2], 8);
        assertEquals(.17 * h, box[1], 8);
        assertEquals(.83 * h, box[3], 8);
        // the top-left corner bracket stays white over the dimming around the outline
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertEquals(Color.WHITE, shot.getPixel((int) (w * .083) + 25, 50));

        // No button is pressed: a steady page is expected to be captured on its own.
        waitFor(() -> connector().getCaptureCount() == 1);
        Mat page = savedPage(0);
        // The straightened page is upright, 740 wide and 800 tall, and the dot drawn at the
        // photo's top-left ends up at its top-right.
        assertEquals(740, page.cols(), 15);
        assertEquals(800, page.rows(), 15);
        assertTrue(dark(page, .85, .15) && !dark(page, .15, .15));
        waitFor(() -> fragment(a, "preview").isResumed());
        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        ImageView thumb = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail);
        // The thumbnail bitmap is expected to be 240 pixels wide.
        assertEquals(240, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        // the closed camera screen leaves no frame thread behind
        waitFor(() -> processors() == before);
    }

    @Test
    public void pageOfTheGroundsBrightnessIsFoundByItsColour() throws Exception {
        CaptureActivity a = capture(true, 0, 0);
        // a blue page on a red ground, both of the same brightness
        Mat m = new Mat(900, 1200, CvType.CV_8UC3, new Scalar(60, 60, 200));
        Imgproc.rectangle(m, new Point(200, 80), new Point(1000, 820), new Scalar(245, 100, 55), -1);
        Imgcodecs.imwrite(System.getProperty("fotoapparat.picture"), m);
        // Resumes the camera after the picture is rewritten so that frames show the new scene; the
        // test passes once an outline appears.
        camera(a).resumeCamera();
        BoundaryView view = in(a, R.id.boundary_view);
        waitFor(() -> view.p1 != null);
    }

    @Test
    public void manualShotOpensTheCropEditorAndCropsTheDraggedCorners() throws Exception {
        CaptureActivity a = capture(true, 800, 740);
        a.findViewById(R.id.cam_fab).performClick();
        CropImageView crop = in(a, R.id.crop_image_view);
        waitFor(() -> crop.getVisibility() == View.VISIBLE);
        // shown turned right: corner 0 (the page's top-left in the photo) is at display (900 - y, x)
        android.graphics.Point tl = crop.getCropData().getRotatedCorners().points[0];
        // Inverts the display mapping (900 - y, x) to get photo coordinates back.
        float x = tl.y, y = 900 - tl.x;
        // the page's top-left: (600, 450) + (-400, -370) turned 2 degrees
        assertEquals(213, x, 10);
        assertEquals(66, y, 10);
        drag(crop, x, y, -100, 0);

        // A second press on the same button confirms the crop.
        a.findViewById(R.id.cam_fab).performClick();
        waitFor(() -> connector().getCaptureCount() == 1);
        Mat page = savedPage(0);
        assertEquals(740, page.cols(), 15);
        assertEquals(900, page.rows(), 15);
        assertFalse(crop.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pictureWithoutPageReportsItAndTheCameraGoesOn() throws Exception {
        CaptureActivity a = capture(true, 800, 740);
        BoundaryView view = in(a, R.id.boundary_view);
        waitFor(() -> view.p1 != null);
        // the page leaves before the photo is taken
        draw(new File(System.getProperty("fotoapparat.picture")), 1200, 900, 0, 0);
        waitFor(() -> app.getString(R.string.capture_could_not_find_page).equals(text(a, R.id.captureToast)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.captureToast).getVisibility());
        // Within 2600 ms of looper time the capture toast must be hidden again.
        later(2600);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.captureToast).getVisibility());
        ((DialogFragment) fragment(a, "help")).getDialog().cancel(); // the first-use help opened meanwhile
        // Without a page, frames clear the outline.
        waitFor(() -> view.p1 == null);
        assertEquals(0, connector().getCaptureCount());

        // a manual shot then crops the whole frame less about 100 view pixels on each side
        a.findViewById(R.id.cam_fab).performClick();
        CropImageView crop = in(a, R.id.crop_image_view);
        waitFor(() -> crop.getVisibility() == View.VISIBLE);
        a.findViewById(R.id.cam_fab).performClick();
        waitFor(() -> connector().getCaptureCount() == 1);
        // 100 view pixels are turned into frame pixels: because the frame is shown turned, view
        // width stands for the 900-pixel height and view height for the 1200-pixel width.
        int gapY = 900 * 100 / view.getWidth(), gapX = 1200 * 100 / view.getHeight();
        assertEquals(900 - 2 * gapY, savedPage(0).cols(), 3);
        assertEquals(1200 - 2 * gapX, savedPage(0).rows(), 3);
    }

    @Test
    public void importedPictureIsCroppedAndAddedWithinTheSizeLimit() throws Exception {
        CaptureActivity a = capture(true, 0, 0);
        a.findViewById(R.id.btn_import).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The chooser carries the actual pick intent in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // 2000 x 2600 is over the configured 1654 x 2339
        File f = picture(2200, 3000, 2000, 2600);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        CropImageView crop = in(a, R.id.crop_image_view);
        waitFor(() -> crop.getVisibility() == View.VISIBLE);

        a.findViewById(R.id.cam_fab).performClick();
        waitFor(() -> connector().getCaptureCount() == 1);
        Mat page = savedPage(0);
        // Scaled down to the width limit, 2600 × 1654 / 2000 ≈ 2150 rows, and not turned, so the
        // dot stays at the top-left.
        assertEquals(1654, page.cols(), 2);
        assertEquals(2150, page.rows(), 25);
        assertTrue(dark(page, .15, .15) && !dark(page, .85, .15));
    }

    @Test
    public void pictureImportedThroughTheCacheFolderOpensTheCropEditor() throws Exception {
        CaptureActivity a = capture(true, 0, 0);
        // Hands the image bytes straight to the fragment, with the app's cache folder as the place
        // to put them.
        camera(a).importImage(Files.readAllBytes(picture(1200, 900, 800, 740).toPath()), app.getCacheDir());
        waitFor(() -> camera(a).isCropping());
    }

    @Test
    public void torchButtonSwitchesItsLabel() throws Exception {
        CaptureActivity a = capture(true, 0, 0);
        assertEquals(app.getString(R.string.capture_flash_off), text(a, R.id.btn_flash));
        a.findViewById(R.id.btn_flash).performClick();
        assertEquals(app.getString(R.string.capture_flash_on), text(a, R.id.btn_flash));
        a.findViewById(R.id.btn_flash).performClick();
        assertEquals(app.getString(R.string.capture_flash_off), text(a, R.id.btn_flash));

        // the crop editor switches the torch off, and says so
        a.findViewById(R.id.btn_flash).performClick();
        a.findViewById(R.id.cam_fab).performClick();
        waitFor(() -> camera(a).isCropping());
        assertEquals(app.getString(R.string.capture_flash_off), text(a, R.id.btn_flash));
        assertFalse(a.findViewById(R.id.btn_flash).isEnabled());
    }

    /** True if no preview frame reached the outline for 600 ms (frames come every 200 ms). */
    private boolean noFrames(BoundaryView view) throws Exception {
        // Lets frames already in flight finish, then sets a non-null marker; in these callers'
        // blank scene a processed frame leaves p1 null, so the marker survives only if no frame
        // arrived.
        hold(300);
        view.p1 = new android.graphics.Point();
        hold(600);
        return view.p1 != null;
    }

    private void hold(long ms) throws Exception {
        // Waits in wall-clock time, unlike later, so that background frame threads really get 50
        // ms slices between looper runs.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
            idle();
    }

    @Test
    public void helpPausesTheCameraUntilClosed() throws Exception {
        CaptureActivity a = capture(true, 0, 0);
        BoundaryView view = in(a, R.id.boundary_view);
        // One second of looper time is enough for the first-use help to appear.
        later(1000);
        DialogFragment help = (DialogFragment) fragment(a, "help");
        assertTrue(help.getDialog().isShowing());
        assertEquals(5, ((ViewPager) help.getDialog().findViewById(R.id.help_pager)).getAdapter().getCount());
        assertTrue(noFrames(view));
        help.getDialog().findViewById(R.id.help_close).performClick();
        later(10);
        assertNull(fragment(a, "help"));
        // Once help is closed, frames resume and clear the marker set by noFrames.
        waitFor(() -> view.p1 == null);

        // Help opened from its button must pause the camera in the same way.
        a.findViewById(R.id.btn_help).performClick();
        later(10);
        help = (DialogFragment) fragment(a, "help");
        assertTrue(help.getDialog().isShowing());
        assertTrue(noFrames(view));
        help.getDialog().cancel();
        waitFor(() -> view.p1 == null);
    }
}

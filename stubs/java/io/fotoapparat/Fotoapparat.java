// Stand-in for the Fotoapparat camera library (io.fotoapparat). The camera "sees" the picture file named by
// the system property fotoapparat.picture: preview frames are that picture in NV21, photos are its bytes.
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.Photo;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.FlashSelectorsKt.FlashSelector;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Fotoapparat {
    private final CameraErrorListener errorListener;
    private final FrameProcessor frameProcessor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile File picture;
    private Thread frameThread;
    private FlashSelector flash;

    Fotoapparat(CameraErrorListener errorListener, FrameProcessor frameProcessor) {
        this.errorListener = errorListener;
        this.frameProcessor = frameProcessor;
    }

    /**
     * The context is ignored; the library needs it to reach the camera.
     */
    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder();
    }

    public synchronized void start() {
        stop();
        String path = System.getProperty("fotoapparat.picture");
        if (path == null || !new File(path).isFile()) {
            fail("No camera picture: " + path);
            return;
        }
        final File file = new File(path);
        picture = file;
        frameThread = new Thread("Fotoapparat") {
            @Override
            public void run() {
                byte[] data = read(file);
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    fail("Cannot decode " + file);
                    return;
                }
                Frame frame = toNv21(bitmap);
                bitmap.recycle();
                try {
                    // The one decoded frame is handed over again every 200 ms until stop, where
                    // the library delivers each new camera preview image.
                    while (!isInterrupted()) {
                        frameProcessor.process(frame);
                        sleep(200);
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        };
        frameThread.start();
    }

    public synchronized void stop() {
        picture = null;
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }
    }

    // The picture file has no torch: the flash setting is only kept.
    public void updateConfiguration(UpdateConfiguration configuration) {
        flash = configuration.flash;
    }

    /**
     * The photo is the file's bytes as they are, read again on each call, and null after stop or a
     * failed start; the library captures a new image from the camera.
     */
    public PhotoResult takePicture() {
        File file = picture;
        byte[] data = file == null ? null : read(file);
        return new PhotoResult(data == null ? null : new Photo(data));
    }

    private static byte[] read(File file) {
        byte[] data = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private void fail(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                errorListener.onError(new CameraException(message));
            }
        });
    }

    // BT.601 ARGB -> NV21 (Y plane, then interleaved V,U per 2x2 block); odd edges are dropped.
    private static Frame toNv21(Bitmap bitmap) {
        int w = bitmap.getWidth() & ~1;
        int h = bitmap.getHeight() & ~1;
        byte[] nv21 = new byte[w * h * 3 / 2];
        int[] row = new int[w];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int r = (row[x] >> 16) & 0xff;
                int g = (row[x] >> 8) & 0xff;
                int b = row[x] & 0xff;
                nv21[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return new Frame(new Resolution(w, h), nv21);
    }
}

package com.galrifen.mobilecapture2sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class CustomPhotoView extends PhotoView {
    public CustomPhotoView(Context context) {
        super(context);
    }

    public CustomPhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CustomPhotoView(Context context, AttributeSet attr, int defStyle){
        super(context, attr, defStyle);
    }

    public void loadPicture(ClientConnector clientConnector, int index) {
        clientConnector.imageData(this, index);
    }

    public void loadPictureHistory (ClientConnector clientConnector, String uniqueId, int index) {
        clientConnector.imageDataHistory(this, uniqueId, index);
    }

    /**
     * RGB_565 uses two bytes per pixel, half of ARGB_8888. A missing or undecodable file leaves the
     * current image in place. Bitmaps over 2048 px on a side can exceed the hardware texture
     * limit on many devices, so drawing moves to software.
     */
    void provideImageData (File imageFile) {
        BitmapFactory.Options bfOpts = new BitmapFactory.Options();
        bfOpts.inJustDecodeBounds = false;
        bfOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        bfOpts.inDither = true;

        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bfOpts);
            if (bitmap == null) return;
            if (bitmap.getHeight() > 2048 || bitmap.getWidth() > 2048) {
                System.out.println("Bitmap larger than 2048x2048, switching to software layer");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            setImageBitmap(bitmap);
        }
    }
}

// Stand-in for the Fotoapparat camera library (io.fotoapparat): layout placeholder for the camera preview.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

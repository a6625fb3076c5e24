// Stand-in for the Fotoapparat camera library (io.fotoapparat): layout placeholder for the focus indicator.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {
    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

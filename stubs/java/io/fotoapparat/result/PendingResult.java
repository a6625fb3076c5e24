// Stand-in for the Fotoapparat camera library (io.fotoapparat): a result delivered on the main thread.
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<T> {
    private final T result;

    PendingResult(T result) {
        this.result = result;
    }

    public void whenDone(final WhenDoneListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.whenDone(result);
            }
        });
    }
}

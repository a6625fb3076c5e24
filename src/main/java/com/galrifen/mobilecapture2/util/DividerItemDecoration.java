/*
 * Passes context and orientation straight to the support library's divider decoration, adding no
 * behaviour of its own.
 */
package com.galrifen.mobilecapture2.util;

import android.content.Context;

/**
 * Divider between rows; orientation 1 is LinearLayoutManager.VERTICAL.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}

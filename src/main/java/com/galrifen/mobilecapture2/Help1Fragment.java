/*
 * Shows a static help page: onCreateView inflates the fragment_help1 layout against its container
 * without attaching it, and the fragment manager attaches it.
 */
package com.galrifen.mobilecapture2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Help1Fragment extends Fragment{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the view from XML
        return inflater.inflate(R.layout.fragment_help1, container, false);
    }
}

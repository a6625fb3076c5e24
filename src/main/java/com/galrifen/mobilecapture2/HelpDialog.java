/*
 * A DialogFragment that fills the screen with a five-page ViewPager of help fragments and a close
 * button, and tells an optional listener when it goes away. The pager adapter creates each page
 * fragment on demand through the child fragment manager. Any dismissal, by the button or
 * otherwise, reaches onDismiss, which calls the listener.
 */
package com.galrifen.mobilecapture2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-screen tutorial paging through Help1Fragment..Help5Fragment, with a close button.
 */
public class HelpDialog extends DialogFragment {
    /**
     * Set by the owner before showing; if it is left null, dismissal notifies nobody.
     */
    DismissCallback dismissCallback;

    interface DismissCallback {
        void onDismissed();
    }

    public HelpDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar before the dialog is created.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_help, container, false);
        ViewPager pager = view.findViewById(R.id.help_pager);
        // Uses the child fragment manager because the pages live inside this fragment.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new Help1Fragment();
                    case 1: return new Help2Fragment();
                    case 2: return new Help3Fragment();
                    case 3: return new Help4Fragment();
                    // Reached for position 4; getCount keeps positions within 0..4.
                    default: return new Help5Fragment();
                }
            }

            @Override
            public int getCount() {
                return 5;
            }
        });
        view.findViewById(R.id.help_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized here because the dialog's window exists by onStart; the window then fills the
        // screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissCallback != null) {
            dismissCallback.onDismissed();
        }
    }
}

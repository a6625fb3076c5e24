/*
 * Runs the indexing step of a capture: once the server's field definitions load, it shows a
 * horizontal strip of capture thumbnails above a vertical list of fields, and a floating button
 * submits the capture. onViewCreated wires the views, hides the list behind a loading frame and
 * asks the ClientConnector for the fields; the callback builds both adapters through
 * initializeRecycler. The button click validates through the same connector. Depending on
 * connectivity, upload permission and whether the app was started from the web, it finishes the
 * capture session with a status and then either opens the notifications screen or closes the
 * activity. Each failure after a click re-enables the button and hides its spinner.
 */
package com.galrifen.mobilecapture2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.galrifen.mobilecapture2.adapters.IndexingImagesRecyclerAdapter;
import com.galrifen.mobilecapture2.adapters.IndexingRecyclerAdapter;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The host must be a CaptureActivity, because onViewCreated casts getActivity() to that type.
 */
public class IndexingFragment extends Fragment {

    // Data Members

    // RecyclerView
    private RecyclerView imagesRecyclerView;
    /**
     * Vertical list of indexing fields; it is hidden while loading and scrolled to the first
     * invalid field after a failed validation.
     */
    private RecyclerView indexingRecyclerView;

    /**
     * Kept as a field so the validation callback can smooth-scroll the fields list.
     */
    private RecyclerView.LayoutManager indexingLayoutManager;

    /**
     * Loading frame that toggleLoading shows in place of the fields list and the button.
     */
    private FrameLayout frameLoading;

    // Object
    private IndexingRecyclerAdapter indexingAdapter;
    /**
     * Connector taken from the application object; it holds the capture, its field definitions and
     * error messages, and performs validation and upload.
     */
    private ClientConnector clientConnector;
    /**
     * Set in initializeRecycler; the same array feeds the adapter and findFirstFieldError, so
     * index i here is used as list position i.
     */
    private JSONArray fieldDefinitions;
    private FloatingActionButton btnFab;
    /**
     * Spinner shown over the button while a submission is in progress.
     */
    private ProgressBar fabLoading;
    private CaptureActivity captureActivity;

    /**
     * Returns the next button, which is null until onViewCreated has run.
     */
    public FloatingActionButton getFab() {
        return btnFab;
    }

    /**
     * Takes no arguments; all state comes from the host activity's connector when the view is
     * created.
     */
    public static IndexingFragment newInstance() {
        IndexingFragment indexingFragment = new IndexingFragment();
        return indexingFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the view from XML
        return inflater.inflate(R.layout.fragment_indexing, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize Activity
        captureActivity = (CaptureActivity) getActivity();

        // Set toolbar title
        captureActivity.setToolbarTitle(getResources().getString(R.string.title_fragment_indexing));
        captureActivity.showFooter(false);

        // Get clientConnector
        clientConnector = captureActivity.getApp().getClientConnector();
        // If no images, go back
        if (clientConnector.getCaptureCount() < 1) {
            // popBackStack is asynchronous, so the setup below still runs in this call even when
            // there are no captures.
            captureActivity.getSupportFragmentManager().popBackStack();
        }

        // Swipe for zoom
        final SwipeRevealLayout swipeLayout = view.findViewById(R.id.swipeLayout);
        // Dragging from the top edge reveals the thumbnail strip.
        swipeLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_TOP);

        // Opens the strip 300 ms after creation, the same delay as the start offset of the
        // button's entry animation below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                    swipeLayout.open(true);
            }
        }, 300);

        // Arrow
        final ImageView dragArrow = view.findViewById(R.id.dragArrow);
        // The arrow toggles the strip, and its rotation marks the state: 180 degrees when open, 0
        // when closed.
        dragArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                    dragArrow.setRotation(0);
                } else {
                    swipeLayout.open(true);
                    dragArrow.setRotation(180);
                }
            }
        });

        // Keeps the arrow's rotation in step with drags that open or close the strip.
        swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onOpened(SwipeRevealLayout view) {
                dragArrow.setRotation(180);
            }

            @Override
            public void onClosed(SwipeRevealLayout view) {
                dragArrow.setRotation(0);
            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {

            }
        });

        CoordinatorLayout coordinatorlayout = view.findViewById(R.id.coordinatorLayout);
        // Collapses the strip and resets the arrow whenever the coordinator's layout bounds
        // change.
        coordinatorlayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                swipeLayout.close(true);
                dragArrow.setRotation(0);
            }
        });

        // Next fab
        btnFab = view.findViewById(R.id.btn_fab);
        Animation animationFab = AnimationUtils.loadAnimation(getContext(), R.anim.fabin);
        animationFab.setStartOffset(300);
        btnFab.startAnimation(animationFab);

        // Fab loading
        fabLoading = view.findViewById(R.id.fab_loading);

        // Images Recycler
        imagesRecyclerView = view.findViewById(R.id.recyclerimages);
        // Thumbnails scroll horizontally; the fields list below uses the default vertical
        // orientation.
        LinearLayoutManager layoutmanager = new LinearLayoutManager(captureActivity, LinearLayoutManager.HORIZONTAL, false);
        imagesRecyclerView.setLayoutManager(layoutmanager);

        // Indexing Recycler
        indexingRecyclerView = view.findViewById(R.id.recyclerfields);
        indexingLayoutManager = new LinearLayoutManager(captureActivity);
        indexingRecyclerView.setLayoutManager(indexingLayoutManager);

        frameLoading = view.findViewById(R.id.frameLoading);

        try {
            // The list and button stay hidden until the field request ends; both outcomes of the
            // callback call toggleLoading(false), directly or through initializeRecycler.
            toggleLoading(true);
            clientConnector.initializeFieldsFromServer(new ClientConnector.UpdateFieldsFromServerCallback() {
                @Override
                public void updateFieldsFromServerCompleted(boolean success, Throwable throwable) {
                    if (success) {
                            initializeRecycler();
                    } else {

                        Snackbar.make(btnFab, R.string.error_initialize_fields_from_server,
                                Snackbar.LENGTH_LONG).show();

                        toggleLoading(false);
                    }
                }
            });

        } catch (JSONException e) {
            // A JSONException thrown while starting the request gets the same message and clears
            // loading, just as a failed callback does.
            e.printStackTrace();
            Snackbar.make(btnFab, R.string.error_initialize_fields_from_server, Snackbar.LENGTH_LONG).show();
            toggleLoading(false);
        }

        // Next btn activity
        btnFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button blocks repeat submissions while validation or upload runs;
                // every failure branch below re-enables it and hides the spinner.
                btnFab.setEnabled(false);
                fabLoading.setVisibility(View.VISIBLE);

                // The transaction is opened now but committed only in the branches that go to the
                // notifications screen; the other branches leave it uncommitted.
                final FragmentTransaction fragmentTransaction = captureActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);

                try {
                    // Three outcomes: a connected device validates the values, a device without a
                    // connection stores the capture if offline mode is on, and otherwise the user
                    // is told that upload is not possible.
                    if (ClientConnector.isConnected(captureActivity)) {
                        clientConnector.validate(getContext(),
                            new ClientConnector.ValidateCallback() {
                                @Override
                                public void validateCompleted(boolean completed, Throwable e, boolean validated) {
                                    // completed means the validation ran at all; validated means
                                    // the values passed it.
                                    if (completed) {
                                        if (validated) {
                                            // When upload is not allowed now, the session is
                                            // finished as WIFIPENDING instead of uploading.
                                            if (captureActivity.isUploadAllowed()) {
                                                // The unique id is read before the session is
                                                // finished and is then used to fetch the history
                                                // entry that upload receives.
                                                String uniqueId = clientConnector.getCaptureUniqueId();
                                                clientConnector.finishCaptureSession(ClientConnector.UploadStatus.NEW);
                                                try {
                                                    clientConnector.upload(clientConnector.getHistoryInfo(uniqueId));
                                                    // When started from the web, the activity closes
                                                    // with a toast; otherwise the notifications screen
                                                    // replaces this one and is put on the back stack.
                                                    if (!captureActivity.getApp().isStartedFromWeb())
                                                    {
                                                        fragmentTransaction.replace(R.id.content_frame, NotificationsFragment.newInstance(), "notifications");
                                                        fragmentTransaction.addToBackStack("notifications");
                                                        fragmentTransaction.commit();
                                                    }
                                                    else
                                                    {
                                                        // GO BACK TO WEB UPLOADER
                                                        Toast.makeText(getActivity(), R.string.web_uploading,
                                                                Toast.LENGTH_SHORT).show();
                                                        captureActivity.finish();
                                                    }
                                                } catch (JSONException uploadError) {
                                                    uploadError.printStackTrace();
                                                    Snackbar.make(btnFab, R.string.error_upload_failed, Snackbar.LENGTH_LONG).show();
                                                    btnFab.setEnabled(true);
                                                    fabLoading.setVisibility(View.GONE);
                                                }
                                            } else {
                                                clientConnector.finishCaptureSession(ClientConnector.UploadStatus.WIFIPENDING);
                                                if (!captureActivity.getApp().isStartedFromWeb())
                                                {
                                                    fragmentTransaction.replace(R.id.content_frame, NotificationsFragment.newInstance(), "notifications");
                                                    fragmentTransaction.addToBackStack("notifications");
                                                    fragmentTransaction.commit();
                                                } else {
                                                    // GO BACK TO WEB UPLOADER
                                                    Toast.makeText(getActivity(), R.string.error_web_upload_wifi,
                                                            Toast.LENGTH_LONG).show();
                                                    captureActivity.finish();
                                                }
                                            }
                                        } else {
                                            Snackbar.make(btnFab, R.string.error_invalid_values, Snackbar.LENGTH_LONG).show();
                                            // Rebinding shows each field's error. The scroll goes
                                            // to the first listed field with a non-empty error.
                                            // Without loaded fields there is no list to rebind.
                                            if (indexingAdapter != null) {
                                                indexingAdapter.notifyDataSetChanged();
                                                int firstError = findFirstFieldError();
                                                // findFirstFieldError returns -1 when no field has
                                                // an error, and then no scroll happens.
                                                if (firstError > -1)
                                                    indexingLayoutManager.smoothScrollToPosition(indexingRecyclerView, null, firstError);
                                            }
                                            btnFab.setEnabled(true);
                                            fabLoading.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // When validation did not complete, only a generic message
                                        // is shown and no field errors are refreshed, unlike the
                                        // invalid-values branch.
                                        Snackbar.make(btnFab, R.string.error_validating_fields, Snackbar.LENGTH_LONG).show();
                                        btnFab.setEnabled(true);
                                        fabLoading.setVisibility(View.GONE);
                                    }
                                }
                        });
                    } else {
                        // WAITING marks a capture kept on the device for a later upload.
                        if (clientConnector.isEnableOffline()) {
                            // If no connection but offline mode available, store capture for later upload and exit
                            clientConnector.finishCaptureSession(ClientConnector.UploadStatus.WAITING);
                            if (!captureActivity.getApp().isStartedFromWeb())
                            {
                                fragmentTransaction.replace(R.id.content_frame, NotificationsFragment.newInstance(), "notifications");
                                fragmentTransaction.addToBackStack("notifications");
                                fragmentTransaction.commit();
                            } else {
                                // GO BACK TO WEB UPLOADER
                                Toast.makeText(getActivity(), R.string.error_web_upload_offline,
                                        Toast.LENGTH_LONG).show();
                                captureActivity.finish();
                            }
                        } else {
                            // If no connection and offline mode is not available
                            Snackbar.make(btnFab, R.string.error_upload_not_possible, Snackbar.LENGTH_LONG).show();
                            btnFab.setEnabled(true);
                            fabLoading.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException validationError) {
                    validationError.printStackTrace();
                    Snackbar.make(btnFab, R.string.error_validating_fields, Snackbar.LENGTH_LONG).show();
                    btnFab.setEnabled(true);
                    fabLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        //set analytics
        captureActivity.mFirebaseAnalytics.setCurrentScreen(captureActivity, getString(R.string.title_fragment_indexing), "IndexingFragment");
        // Records the current page in the capture's history; the stored value is the resource id's
        // number turned into a string, not the title text.
        captureActivity.getApp().getClientConnector().setHistoryDataField(captureActivity.getApp().getClientConnector().getCaptureUniqueId(), "currentPage", String.valueOf(R.string.title_fragment_indexing));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Animate fab
        Animation animationFab = AnimationUtils.loadAnimation(getContext(), R.anim.fabout);
        animationFab.setStartOffset(100);
        // Plays the button's exit animation as the view is torn down.
        btnFab.startAnimation(animationFab);

        // Hide keyboard
        final InputMethodManager imm = (InputMethodManager) captureActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any soft keyboard opened by a field, using this view's window token.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Runs from the field request callback: it builds one thumbnail per capture, then the field
     * adapter, then clears loading.
     */
    private void initializeRecycler() {
        // Gets images bitmaps and assigns recyclerAdapter
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, so a 200x150 thumbnail
        // takes 60,000 bytes rather than 120,000; dithering softens the reduced colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        List<Bitmap> bitmapThumbnails = new ArrayList<>();
        // idx runs from 0 to count minus 1, so the strip follows the capture order.
        for(int idx = 0; idx < clientConnector.getCaptureCount(); idx++) {
            bitmapThumbnails.add(BitmapFactory.decodeFile(clientConnector.getThumbnail(idx)
                    .getAbsolutePath(), options));
        }

        IndexingImagesRecyclerAdapter imagesRecyclerAdapter = new IndexingImagesRecyclerAdapter(bitmapThumbnails, captureActivity, null);
        imagesRecyclerView.setAdapter(imagesRecyclerAdapter);

        // Initialize indexing adapter
        try {
            fieldDefinitions = captureActivity.getApp().getClientConnector().getFieldDefinitions();
            // If reading the definitions or building the adapter throws, indexingAdapter stays
            // null and the list gets no adapter, which the validation callback checks for.
            // fieldDefinitions is assigned before the adapter, so a non-null adapter means the
            // array is set.
            indexingAdapter = new IndexingRecyclerAdapter(fieldDefinitions, captureActivity, this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        indexingRecyclerView.setAdapter(indexingAdapter);
        // Loading clears even when the field adapter could not be built.
        toggleLoading(false);
    }

    /**
     * Walks the definitions in order and returns the index of the first one whose Name has a
     * non-null, non-empty error in the connector. With fields A, B and C where only B and C have
     * errors, it returns 1; with no errors it returns -1.
     */
    private int findFirstFieldError() {
        int result = -1;
        for (int i = 0, len = fieldDefinitions.length(); i < len; i++) {
            try {
                String name = fieldDefinitions.getJSONObject(i).getString("Name");
                String error = clientConnector.getErrorMessage(name);
                if(error != null && !error.isEmpty()) {
                    result = i;
                    break;
                }
            } catch (JSONException e) {
                // A definition that cannot be read ends the search with -1, even if a later field
                // has an error.
                result = -1;
                break;
            }
        }

        return result;
    }

    /**
     * Swaps the fields list and the button for the loading frame and back; the thumbnail strip is
     * left as it is.
     */
    public void toggleLoading(final boolean loading) {
        if (loading) {
            indexingRecyclerView.setVisibility(View.GONE);
            btnFab.setVisibility(View.GONE);
            frameLoading.setVisibility(View.VISIBLE);
        } else {
            indexingRecyclerView.setVisibility(View.VISIBLE);
            btnFab.setVisibility(View.VISIBLE);
            frameLoading.setVisibility(View.GONE);
        }
    }
}

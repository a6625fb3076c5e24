/*
 * Shows a saved capture from the history, found by its unique id: its thumbnails in a horizontal
 * strip and its stored field values in a vertical list. newInstance keeps the id, onViewCreated
 * reads the history record and sets up a top-edge swipe panel with an arrow button, and
 * initializeRecycler decodes the thumbnails and turns the saved values into a map for the field
 * adapter. The arrow's rotation tracks the panel: 180 degrees when open, 0 when closed.
 */
package com.galrifen.mobilecapture2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.galrifen.mobilecapture2.adapters.IndexingImagesRecyclerAdapter;
import com.galrifen.mobilecapture2.adapters.IndexingRecyclerAdapter;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewFragment extends Fragment {

    private String uniqueId;

    private IndexingRecyclerAdapter indexingAdapter;
    private RecyclerView indexingRecyclerView;
    private RecyclerView.LayoutManager indexingLayoutManager;
    private RecyclerView imagesRecyclerView;

    private CaptureActivity captureActivity;
    private ClientConnector clientConnector;
    private JSONArray fieldDefinitions;
    private JSONObject historyInfo;

    /**
     * The id is kept in a plain field, not in arguments, and onViewCreated uses it to load the
     * history record.
     */
    public static ReviewFragment newInstance(String uniqueId) {
        ReviewFragment reviewFragment = new ReviewFragment();
        reviewFragment.uniqueId = uniqueId;
        return reviewFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_review, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The host must be a CaptureActivity; the cast fails with any other activity.
        captureActivity = (CaptureActivity) getActivity();
        captureActivity.setToolbarTitle(this.getResources().getString(R.string.title_fragment_review));
        captureActivity.showFooter(false);
        clientConnector = captureActivity.getApp().getClientConnector();

        historyInfo = clientConnector.getHistoryInfo(uniqueId);

        final SwipeRevealLayout swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setDragEdge(SwipeRevealLayout.DRAG_EDGE_TOP);

        // The panel opens with animation 300 ms after the view is created, posted on the main
        // thread, so the user sees it slide in.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.open(true);
            }
        }, 300);

        final ImageView dragArrow = view.findViewById(R.id.dragArrow);
        dragArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the panel and sets the arrow to match the new state.
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true);
                    dragArrow.setRotation(0);
                }
                else {
                    swipeLayout.open(true);
                    dragArrow.setRotation(180);
                }
            }
        });

        // Keeps the arrow in step when the panel is opened or closed by swiping rather than by
        // tapping the arrow.
        swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {

                dragArrow.setRotation(0);
            }

            @Override
            public void onOpened(SwipeRevealLayout view) {

                dragArrow.setRotation(180);
            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {
            }
        });

        CoordinatorLayout layout = view.findViewById(R.id.coordinatorLayout);
        // Any layout change of the coordinator layout, such as a resize, closes the panel and
        // resets the arrow.
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                swipeLayout.close(true);
                dragArrow.setRotation(0);
            }
        });

        imagesRecyclerView = view.findViewById(R.id.recyclerimages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(captureActivity, LinearLayoutManager.HORIZONTAL, false);
        imagesRecyclerView.setLayoutManager(layoutManager);

        indexingRecyclerView = view.findViewById(R.id.recyclerfields);
        indexingLayoutManager = new LinearLayoutManager(captureActivity);
        indexingRecyclerView.setLayoutManager(indexingLayoutManager);

        // initialize recyclerviews
        initializeRecycler();
    }

    @Override
    public void onResume() {

        super.onResume();

        captureActivity.mFirebaseAnalytics.setCurrentScreen(captureActivity, getString(R.string.title_fragment_review), "ReviewFragment");
    }

    private void initializeRecycler() {

        // Decodes full images rather than just their bounds, in RGB_565, which uses two bytes per
        // pixel instead of four and so halves the memory the thumbnails take.
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = false;
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapFactoryOptions.inDither = true;

        List<Bitmap> thumbnailBitmaps = new ArrayList<Bitmap>();
        JSONArray thumbnails = null;
        try {
            thumbnails = historyInfo.getJSONArray("thumbnails");
            if (thumbnails.length()> 0) {
                for (int i = 0; i < thumbnails.length(); i++) {
                    // Each entry of thumbnails is a file path; BitmapFactory returns null for a
                    // file it cannot decode, and that null is added as is, which keeps list
                    // positions aligned with the paths.
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbnails.getString(i), bitmapFactoryOptions);
                    thumbnailBitmaps.add(bitmap);
                }
            }

            IndexingImagesRecyclerAdapter imagesAdapter = new IndexingImagesRecyclerAdapter(thumbnailBitmaps, captureActivity, uniqueId);
            imagesRecyclerView.setAdapter(imagesAdapter);

            // add the indexing fields
            fieldDefinitions = clientConnector.getHistoryFieldDefinitions(uniqueId);
            // fieldValues is stored in the record as a JSON string, so it is parsed into an object
            // and then flattened to a string map for the adapter.
            String fieldValues = historyInfo.getString("fieldValues");
            JSONObject savedFieldValues = new JSONObject(fieldValues);

            HashMap<String, String> indexFieldValues = ClientConnector.jsonToHashMap(savedFieldValues);

            indexingAdapter = new IndexingRecyclerAdapter(fieldDefinitions, captureActivity, null, indexFieldValues);
            indexingRecyclerView.setAdapter(indexingAdapter);

        } catch (JSONException e) {
            // Any JSON error, such as a missing thumbnails or fieldValues key, ends the method
            // here, so adapters not yet set are left unset.
            e.printStackTrace();
        }
    }
}

/*
 * Shows the captured images of the current session in a grid where image items can be reordered by
 * dragging, and offers a floating button that moves the session on. The hosting activity and the
 * client connector are set by newInstance and read by every later step, so the fragment must be
 * created through it. onViewCreated builds the grid and its drag handling, and a drag reorders
 * both the connector's captures and the adapter. The button runs startIndexing, which either opens
 * the indexing screen or, when there are no fields to fill, finishes the session with an upload
 * status and opens the notifications screen.
 */
package com.galrifen.mobilecapture2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galrifen.mobilecapture2.adapters.PreviewRecyclerAdapter;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewFragment extends Fragment {

    /**
     * Shared with the adapter, which receives it in its constructor; it is hidden when there are
     * no captures and disabled while a transition is starting.
     */
    private FloatingActionButton btnFab;
    private PreviewRecyclerAdapter previewAdapter;
    private ClientConnector clientConnector;

    private CaptureActivity captureActivity;

    public FloatingActionButton getFab() {
        return btnFab;
    }

    /**
     * Stores the activity and its connector in plain fields rather than in arguments, so
     * onViewCreated, onResume and startIndexing depend on this factory having been used.
     */
    public static PreviewFragment newInstance(CaptureActivity captureActivity) {
        PreviewFragment previewFragment = new PreviewFragment();
        previewFragment.captureActivity = captureActivity;
        previewFragment.clientConnector = captureActivity.getApp().getClientConnector();
        return previewFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        captureActivity.setToolbarTitle(this.getResources().getString(R.string.title_fragment_preview));

        captureActivity.showFooter(false);

        btnFab = view.findViewById(R.id.btn_fab);
        // The button only plays its entrance animation, delayed 300 ms, when there is at least one
        // capture; with none there is nothing to send, so it is hidden.
        if (clientConnector.getCaptureCount() > 0) {
            Animation btnIn = AnimationUtils.loadAnimation(getContext(), R.anim.fabin);
            btnIn.setStartOffset(300);
            btnFab.startAnimation(btnIn);
        }
        else {
            btnFab.hide();
        }
        btnFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the transition so a second tap cannot run startIndexing again;
                // it is turned back on only when the upload is refused for lack of a connection.
                btnFab.setEnabled(false);
                startIndexing();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The grid uses 100 spans so an item's width can be a fraction of the row; each item takes
        // 100 divided by how many 130 dp columns fit. For a 411 dp wide screen, 411 / 130 is 3 by
        // integer division, and 100 / 3 is about 33.3, which rounds to 33 spans, giving three
        // items per row.
        final int spanCount = 100;
        final float columnWidthItem = ((float)spanCount / (float)(this.getResources().getConfiguration().screenWidthDp / 130));
        GridLayoutManager layoutManager = new GridLayoutManager(captureActivity, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return Math.round(columnWidthItem);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        previewAdapter = new PreviewRecyclerAdapter(captureActivity, btnFab);
        recyclerView.setAdapter(previewAdapter);
        // Starts scrolled to the last capture, whose position is the count minus one.
        recyclerView.scrollToPosition(clientConnector.getCaptureCount() - 1);

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {

            //defines the enabled move directions in each state (idle, swiping, dragging).
            @Override
            public int getMovementFlags(RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder) {
                // Every direction is allowed so an image can move across both the rows and the
                // columns of the grid.
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;

                int itemViewType = viewHolder.getItemViewType();
                // only image items can be dragged
                if (itemViewType == PreviewRecyclerAdapter.TYPE_ITEM)
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
                else
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {

                // Targets at or past the capture count are items after the images, so a drop there
                // is refused, and returning false leaves the list unchanged. The connector's order
                // is changed first and the adapter is then told of the same move, which keeps the
                // two in step.
                if (target.getAdapterPosition() < clientConnector.getCaptureCount()) {
                    clientConnector.moveCaptureImage(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    previewAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }
                else {
                    return false;
                }
            }


            // Left empty because getMovementFlags never enables swiping for any item.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

                // We only want the active item to change
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    // Only holders that implement ItemTouchHelperViewHolder get the highlight
                    // calls; other holders are moved without any visual change.
                    if (viewHolder instanceof ItemTouchHelperViewHolder) {
                        // Let the view holder know that this item is being moved or dragged
                        ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                        itemViewHolder.onItemSelected();
                    }
                }

                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    // Tell the view holder it's time to restore the idle state
                    ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                    itemViewHolder.onItemClear();
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reports this screen to Firebase Analytics and records in the session's history entry,
        // under the key currentPage, that the user reached the preview step.
        captureActivity.mFirebaseAnalytics.setCurrentScreen(captureActivity, getString(R.string.title_fragment_preview), "PreviewFragment");

        captureActivity.getApp().getClientConnector().setHistoryDataField(        // Update the History record with the Preview step
                captureActivity.getApp().getClientConnector().getCaptureUniqueId(),
                "currentPage",
                String.valueOf(R.string.title_fragment_preview)
        );
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Plays the button's exit animation with a 100 ms delay as the view goes away.
        Animation btnOut = AnimationUtils.loadAnimation(getContext(), R.anim.fabout);
        btnOut.setStartOffset(100);
        btnFab.startAnimation(btnOut);
    }

    /**
     * Moves the session forward, choosing the next screen from the document type and the connector
     * state. Indexing is skipped only when there are no field definitions and the document type
     * does not ask for field metadata from the server; in that case the session is finished right
     * here, with a status that says what happens to the upload.
     */
    public void startIndexing() {

        FragmentManager fm = captureActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // The same fade is used for entering, leaving and the back-stack pop, so all four
        // transitions look alike.
        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);

        // Stays false if the document type lacks the flag or cannot be read, in which case only
        // the local field count decides.
        boolean getFieldMetadataFromServer = false;
        try {
            JSONObject documentType = clientConnector.getDocumentType();
            getFieldMetadataFromServer = documentType.getBoolean("GetFieldMetadataFromServer");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ((clientConnector.getFieldDefinitionCount() <= 0) && (!getFieldMetadataFromServer)) {

            if (ClientConnector.isConnected(captureActivity)) {

                if (captureActivity.isUploadAllowed()) {

                    Bundle indexingBundle = new Bundle();
                    indexingBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, getString(R.string.action_uploading));
                    indexingBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Started");
                    captureActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, indexingBundle);

                    // The id is read before finishCaptureSession, and the history record looked up
                    // with it is what gets uploaded.
                    final String historyUniqueId = this.clientConnector.getCaptureUniqueId();
                    this.clientConnector.finishCaptureSession(ClientConnector.UploadStatus.NEW);

                    try {
                        this.clientConnector.upload(this.clientConnector.getHistoryInfo(historyUniqueId));

                        // When the app was launched from the web, the activity closes to return
                        // there instead of showing notifications.
                        if (!captureActivity.getApp().isStartedFromWeb()) {
                            transaction.replace(R.id.content_frame, NotificationsFragment.newInstance(), "notifications");
                            transaction.addToBackStack("notifications");
                            transaction.commit();
                        }
                        else {
                            // return to web
                            captureActivity.finish();
                        }

                    } catch (JSONException e) {
                        // A JSONException from reading or uploading the history record skips the
                        // screen change.
                        e.printStackTrace();
                    }
                }
                else {
                    // Connected but not allowed to upload now: the session is finished as
                    // WIFIPENDING and the user still goes to notifications.
                    this.clientConnector.finishCaptureSession(ClientConnector.UploadStatus.WIFIPENDING);
                    transaction.replace(R.id.content_frame, NotificationsFragment.newInstance(), "notifications");
                    transaction.addToBackStack("notifications");                 
                    transaction.commit();
                }
            }
            else {

                // Without a connection, the session is finished as WAITING only if offline mode is
                // on; otherwise nothing is finished, a short message is shown and the button is
                // re-enabled so the user can try again.
                if (this.clientConnector.isEnableOffline()) {

                    this.clientConnector.finishCaptureSession(ClientConnector.UploadStatus.WAITING);
                    transaction.replace(R.id.content_frame, NotificationsFragment.newInstance(), "notifications");
                    transaction.addToBackStack("notifications");
                    transaction.commit();
                }
                else {
                    Snackbar.make(btnFab, R.string.error_upload_not_possible, Snackbar.LENGTH_SHORT).show();
                    btnFab.setEnabled(true);
                }
            }
        }
        else {

            // Fields need filling, so the indexing screen opens and the session is not finished
            // here.
            transaction.replace(R.id.content_frame, IndexingFragment.newInstance(), "indexing");
            transaction.addToBackStack("indexing");
            transaction.commit();
        }
    }

    /**
     * Refreshes the whole grid after the session's captures changed, and matches the button's
     * visibility to whether any capture is left.
     */
    public void resetPreviewSession() {

        previewAdapter.notifyDataSetChanged();
        if (clientConnector.getCaptureCount() > 0) {
            btnFab.show();
        }
        else {
            btnFab.hide();
        }
    }

    /**
     * Implemented by grid view holders that want to show a drag highlight; the touch callback
     * calls onItemSelected when a drag starts and onItemClear when the item is released.
     */
    public interface ItemTouchHelperViewHolder {

        /**
         * Called when the {@link ItemTouchHelper} first registers an item as being moved or swiped.
         * Implementations should update the item view to indicate it's active state.
         */
        void onItemSelected();


        /**
         * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active item
         * state should be cleared.
         */
        void onItemClear();
    }
}

/*
 * Binds a list of thumbnail bitmaps to image rows and, on a tap, opens a full-screen preview
 * dialog for the page at that row. The preview image is requested from the app's ClientConnector
 * on a new thread, either from the live capture or from a history record, depending on
 * historyUniqueId. The dialog is shown once that request returns, and tapping the photo cancels
 * it.
 */
package com.galrifen.mobilecapture2.adapters;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrifen.mobilecapture2.CaptureActivity;
import com.galrifen.mobilecapture2.R;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.galrifen.mobilecapture2sdk.CustomPhotoView;

import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One thumbnail per page. A tap opens the page full size, from the current capture when
 * historyUniqueId is null, otherwise from that history record.
 */
public class IndexingImagesRecyclerAdapter extends RecyclerView.Adapter<IndexingImagesRecyclerAdapter.ViewHolder> {
    /**
     * Indexed like the pages, so a row's position is the page index passed to the loader.
     */
    private List<Bitmap> thumbnails;
    private CaptureActivity captureActivity;
    /**
     * Null selects the current capture; otherwise it names the history record whose pages are
     * previewed.
     */
    private String historyUniqueId;

    public IndexingImagesRecyclerAdapter(List<Bitmap> thumbnails, CaptureActivity captureActivity, String historyUniqueId) {
        this.thumbnails = thumbnails;
        this.captureActivity = captureActivity;
        this.historyUniqueId = historyUniqueId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_indexing_image, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A null bitmap (unreadable file) shows an empty thumbnail.
        holder.thumbnail.setImageBitmap(thumbnails.get(position));
        // The listener captures the position given at bind time; each rebind sets a fresh
        // listener.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses a full-screen theme without a title bar, with the activity as the dialog's
                // context.
                final Dialog dialogPreview = new Dialog(captureActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialogPreview.setContentView(R.layout.dialog_preview);
                final CustomPhotoView customPhotoView = dialogPreview.findViewById(R.id.customPhotoView);
                // The attacher adds zoom and tap handling to the photo view; any tap on the photo
                // closes the preview.
                new PhotoViewAttacher(customPhotoView).setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        dialogPreview.cancel();
                    }
                });
                // Load off the UI thread, then show on it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ClientConnector cc = captureActivity.getApp().getClientConnector();
                        if (historyUniqueId == null) {
                            customPhotoView.loadPicture(cc, position);
                        } else {
                            customPhotoView.loadPictureHistory(cc, historyUniqueId, position);
                        }
                        // Dialog.show must run on the UI thread. Posting it after the load call
                        // means the dialog opens only once the image request has been made.
                        captureActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogPreview.show();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }
}

/*
 * Shows the captured images as thumbnail cards, followed by one last "add" card that opens the
 * camera. The adapter keeps no list of its own: the item count, the thumbnail files and every
 * change come from the shared client connector, and the footer takes the position equal to the
 * capture count. On each capture card, a tap opens a fullscreen preview that is loaded on a worker
 * thread, rotate rewrites the image in an AsyncTask and rebinds the card, and remove deletes the
 * capture. A per-holder isRotating flag blocks all three actions until a rotation finishes. The
 * holder also reacts to drag callbacks by hiding remove and showing a move icon.
 */
package com.galrifen.mobilecapture2.adapters;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrifen.mobilecapture2.CaptureActivity;
import com.galrifen.mobilecapture2.PreviewFragment;
import com.galrifen.mobilecapture2.R;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.galrifen.mobilecapture2sdk.CustomPhotoView;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewRecyclerAdapter extends RecyclerView.Adapter<PreviewRecyclerAdapter.ViewHolder> {
    private CaptureActivity captureActivity;
    /**
     * Taken once from the application; the counts and files read through it decide the positions,
     * so captures changed elsewhere only show after this adapter is notified.
     */
    private ClientConnector clientConnector;
    /**
     * Hidden when removing a capture leaves none.
     */
    private FloatingActionButton btnFab;

    /**
     * View-type codes returned by getItemViewType and read by onCreateViewHolder to pick the
     * layout.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_FOOTER = 1;

    public PreviewRecyclerAdapter(CaptureActivity captureActivity, FloatingActionButton btnFab) {
        this.captureActivity = captureActivity;
        this.clientConnector = captureActivity.getApp().getClientConnector();
        this.btnFab = btnFab;
    }

    @Override
    public PreviewRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any type other than TYPE_ITEM gets the "add" layout.
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preview, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preview_add, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PreviewRecyclerAdapter.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_ITEM) {
            // With no captures the holder is left as it is: no thumbnail is loaded and no
            // listeners are set.
            if (clientConnector.getCaptureCount() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, so a 200×200
                // thumbnail takes 80,000 bytes rather than 160,000, but it has no alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                // Captures fill positions 0..count-1 before the footer, so the layout position is
                // also the capture index.
                File f = clientConnector.getThumbnail(holder.getLayoutPosition());
                Bitmap thumbnail = null;
                if(f.exists()){
                    thumbnail = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                }
                // A missing or undecodable file shows no image, not the one a recycled view had.
                if(thumbnail != null) {
                    holder.thumbnail.setImageBitmap(thumbnail);
                } else {
                    holder.thumbnail.setImageDrawable(null);
                }

                // The listeners read holder.getLayoutPosition() when clicked, not the position
                // passed to this bind, so after removals they act on the card's current place.
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!holder.isRotating) {
                            // The spinner stays up until the picture is loaded and the dialog is
                            // shown on the UI thread.
                            holder.progress.setVisibility(View.VISIBLE);
                            final Dialog dialogPreview = new Dialog(captureActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialogPreview.setContentView(R.layout.dialog_preview);

                            final CustomPhotoView customPhotoView = dialogPreview.findViewById(R.id.customPhotoView);
                            PhotoViewAttacher photoAttacher = new PhotoViewAttacher(customPhotoView);
                            // Tapping the photo closes the preview.
                            photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                                @Override
                                public void onPhotoTap(View view, float x, float y) {
                                    dialogPreview.cancel();
                                }

                            });
                            // loadPicture runs off the UI thread, and show() plus the spinner
                            // change go back through runOnUiThread because views may only be
                            // touched there.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    customPhotoView.loadPicture(clientConnector, holder.getLayoutPosition());
                                    captureActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogPreview.show();
                                            holder.progress.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            });
                            t.start();
                        }

                    }
                });

                holder.btnRotate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!holder.isRotating) {
                            // The flag is set before the task starts, so repeat taps, previews and
                            // removes are ignored until onPostExecute clears it.
                            holder.isRotating = true;
                            holder.progress.setVisibility(View.VISIBLE);
                            new AsyncTask<String, Long, Throwable>() {
                                @Override
                                protected Throwable doInBackground(String... strings) {
                                    // The rotation runs in the background; it always returns null,
                                    // so onPostExecute never receives an error.
                                    clientConnector.rotateCaptureImage(holder.getLayoutPosition());
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Throwable throwable) {
                                    super.onPostExecute(throwable);
                                    // the adapter may only be notified on the UI thread
                                    notifyItemChanged(holder.getLayoutPosition());
                                    holder.progress.setVisibility(View.INVISIBLE);
                                    // Cleared last, after the rebind and the spinner change.
                                    holder.isRotating = false;
                                }
                            }.execute();
                        }
                    }
                });

                holder.btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!holder.isRotating) {
                            // The capture is removed from the connector before notifyItemRemoved,
                            // so getItemCount already gives the smaller count: with 3 captures
                            // there are 4 items, and removing position 1 leaves 3.
                            clientConnector.removeCaptureImage(holder.getLayoutPosition());
                            notifyItemRemoved(holder.getLayoutPosition());
                            // Only the FAB is hidden; the footer card stays, as the single item.
                            if (clientConnector.getCaptureCount() < 1) {
                                btnFab.hide();
                            }
                        }
                    }
                });
            }
        } else {
            // The footer card has no image actions; a tap only opens the camera.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    captureActivity.openCamera();
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so with 0 captures there is exactly 1 item.
        return clientConnector.getCaptureCount() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // The last position holds the "add" footer
        if(position == clientConnector.getCaptureCount())
            return TYPE_FOOTER;

        else
            return TYPE_ITEM;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements PreviewFragment.ItemTouchHelperViewHolder{
        public CardView card;
        public ImageView btnRotate;
        public FrameLayout progress;
        public ImageView btnRemove;
        public ImageView thumbnail;

        /**
         * Set by the rotate click and cleared in onPostExecute; the card, rotate and remove
         * handlers all check it.
         */
        public boolean isRotating;

        public ViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            btnRotate = itemView.findViewById(R.id.rotate);
            progress =  itemView.findViewById(R.id.progress_layout);
            btnRemove =  itemView.findViewById(R.id.remove);
            thumbnail =  itemView.findViewById(R.id.thumbnail);
        }

        @Override
        public void onItemSelected() {
            btnRemove.setVisibility(View.GONE);
            btnRotate.setImageResource(R.mipmap.ic_move);
        }

        @Override
        public void onItemClear() {
            btnRemove.setVisibility(View.VISIBLE);
            btnRotate.setImageResource(R.mipmap.ic_rotate_right);
        }
    }
}

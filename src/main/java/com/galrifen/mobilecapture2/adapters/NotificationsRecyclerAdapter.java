/*
 * Binds a list of notification models to RecyclerView rows and reads each row's status, flags and
 * thumbnail paths from the history JSON that ClientConnector keeps for the model's unique id. On
 * each bind the status picks the row's styling, action icon and progress bar, and listeners are
 * set for the row, its action area and its trash area. Upload actions go through safeUpload, then
 * uploadAllowed, then validateUpload, which validates fields when the entry defines any and then
 * calls upload. Status changes are written back into history info and followed by
 * notifyItemChanged, so the next bind re-reads them. The items list is held by reference and
 * changed by addItem and removeItem.
 */
package com.galrifen.mobilecapture2.adapters;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrifen.mobilecapture2.CaptureActivity;
import com.galrifen.mobilecapture2.IndexingFragment;
import com.galrifen.mobilecapture2.NotificationsFragment;
import com.galrifen.mobilecapture2.R;
import com.galrifen.mobilecapture2.ReviewFragment;
import com.galrifen.mobilecapture2.models.NotificationModel;
import com.galrifen.mobilecapture2sdk.BoundaryDetectFragment;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row's state comes from two places: the NotificationModel (title, time, description, cached
 * thumbnail, progress callback) and the history JSON looked up by the model's unique id, which
 * holds the status and the unread, notification and failure fields.
 */
public class NotificationsRecyclerAdapter extends RecyclerView.Adapter<NotificationsRecyclerAdapter.ViewHolder> {

    /**
     * Backing list in display order, stored as passed in rather than copied, so the caller sees
     * the same insertions and removals; binds index it by the holder's layout position.
     */
    private List<NotificationModel> items;
    private CaptureActivity captureActivity;
    private ClientConnector clientConnector;
    private NotificationsFragment notificationsFragment;
    private RecyclerView recyclerView;
    private FloatingActionButton btnFab;
    /**
     * Decode settings shared by every thumbnail decode: RGB_565 uses two bytes per pixel instead
     * of the four of ARGB_8888, so cached bitmaps take half the memory, and inJustDecodeBounds
     * false makes decodeFile return the full bitmap.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * Caches the views of one item_notification row so binding does not repeat findViewById;
     * trashLayout is the bottom_wrapper view whose click deletes the entry.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout fullLayout;
        public ImageView icon;
        public TextView title;
        public TextView description;
        public TextView size;
        public TextView time;
        public FrameLayout actionLayout;
        public ImageView action;
        public NumberProgressBar progressBar;
        public LinearLayout trashLayout;

        public ViewHolder(View view) {
            super(view);
            trashLayout = view.findViewById(R.id.bottom_wrapper);
            fullLayout = view.findViewById(R.id.item_layout);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            size = view.findViewById(R.id.size);
            time = view.findViewById(R.id.time);
            actionLayout = view.findViewById(R.id.actionLayout);
            action = view.findViewById(R.id.action);
            progressBar = view.findViewById(R.id.progress);
        }
    }

    /**
     * The connector is taken from the activity's app once, so all later history lookups and
     * uploads use that same object; recyclerView is kept only to scroll to the top after an
     * insert, and btnFab only to be shown again after a deletion.
     */
    public NotificationsRecyclerAdapter(List<NotificationModel> items, final CaptureActivity captureActivity, NotificationsFragment notificationsFragment, RecyclerView recyclerView, FloatingActionButton btnFab) {
        this.items = items;
        this.captureActivity = captureActivity;
        this.clientConnector = captureActivity.getApp().getClientConnector();
        this.notificationsFragment = notificationsFragment;
        this.recyclerView = recyclerView;
        this.btnFab = btnFab;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
    }

    @Override
    public NotificationsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while still
        // applying the parent's layout parameters.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Rebuilds the row from the current history info on every bind and sets most views in both
     * branches, so a recycled holder does not keep its previous item's icon, typeface, action or
     * progress.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The unique id keys the ClientConnector calls below and is captured by the click
        // listeners, so each listener acts on the entry bound here.
        final String uniqueId = items.get(holder.getLayoutPosition()).getUniqueId();
        final JSONObject historyInfo = clientConnector.getHistoryInfo(uniqueId);
        String baseUniqueId = null;

        // Without history info the entry is bound as one with no status, so a recycled holder
        // keeps nothing of its previous item and its trash removes this entry's row.
        final JSONObject info = (historyInfo != null) ? historyInfo : new JSONObject();

        // An entry with a notification key refers to another, uploaded entry named by
        // baseUniqueId, and its thumbnails and preview come from that base entry; if baseUniqueId
        // is missing the catch still marks it a notification, leaving baseUniqueId null.
        boolean notification = false;
        if (info.has("notification"))
        {
            try {
                baseUniqueId = info.getString("baseUniqueId");
                notification = true;
            } catch (JSONException e) {
                e.printStackTrace();
                notification = true;
            }
        }

        // Only the presence of the unread key counts, not its value.
        boolean unread = info.has("unread");

        // A missing status key leaves this empty string, and that is what safeValueOf receives;
        // the resulting status is final so the listeners below can use it.
        String statusField = "";
        try {
            statusField = info.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ClientConnector.UploadStatus status = ClientConnector.UploadStatus.safeValueOf(statusField);

        // Statuses that need the user's attention; together with unread this decides the bold text
        // further down.
        boolean action = status.equals(ClientConnector.UploadStatus.EDIT) ||
                status.equals(ClientConnector.UploadStatus.FAILED) ||
                status.equals(ClientConnector.UploadStatus.RETRY) ||
                status.equals(ClientConnector.UploadStatus.SAVEDSESSION);

        // Unread entries that are uploaded or of unknown status are recorded in the fragment's
        // messageReadList; the contains check stops repeated binds from adding the same id twice.
        if (unread && (status.equals(ClientConnector.UploadStatus.UNKNOWN) || status.equals(ClientConnector.UploadStatus.UPLOADED)) && !notificationsFragment.messageReadList.contains(uniqueId)) {
            notificationsFragment.messageReadList.add(uniqueId);
        }

        // this was a message
        if (info.has("messageUniqueId")  && !info.isNull("messageUniqueId"))
            clientConnector.markMessageRead(uniqueId);

        // thumbs stays an empty array when no thumbnails are found or a JSON lookup throws, and
        // its length later decides whether a row tap opens a preview; only the first path becomes
        // the icon.
        JSONArray thumbs = new JSONArray();
        String thumbnail = "";
        try {
            if (!notification && info != null) {
                thumbs = info.getJSONArray("thumbnails");

                if (thumbs.length() > 0)
                    thumbnail = thumbs.getString(0);
            }
            else if (notification) {
                // A notification's thumbnails are read from the base entry's uploaded info, not
                // its history info; a null result leaves thumbs empty and the icon falls back to
                // the logo.
                JSONObject baseInfo = clientConnector.getUploadedInfo(info.getString("baseUniqueId"));
                if (baseInfo != null) {
                    thumbs = baseInfo.getJSONArray("thumbnails");
                    if (thumbs.length() > 0)
                        thumbnail = thumbs.getString(0);
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The decoded bitmap is cached on the model, so a file is decoded only on the first bind
        // that finds a path and later binds reuse it; decodeFile returns null when it cannot
        // decode, leaving the thumb null so a later bind tries again.
        if (items.get(holder.getLayoutPosition()).getThumb() == null && !thumbnail.isEmpty() && !thumbnail.equals("")) {
            Bitmap thumbImage = BitmapFactory.decodeFile(thumbnail, options);
            items.get(holder.getLayoutPosition()).setThumb(thumbImage);
        }

        // Rows with a thumbnail get a light frame and the image; rows without get a dark frame and
        // the cloud logo.
        if (items.get(holder.getLayoutPosition()).getThumb() != null) {
            holder.icon.setBackground(ContextCompat.getDrawable(captureActivity, android.R.drawable.editbox_dropdown_light_frame));
            holder.icon.setImageBitmap(items.get(holder.getLayoutPosition()).getThumb());
        }
        else {
            holder.icon.setBackground(ContextCompat.getDrawable(captureActivity, android.R.drawable.editbox_dropdown_dark_frame));
            holder.icon.setImageResource(R.drawable.logo_cloud);
        }

        // Bold keeps the current typeface family, while the normal branch resets to monospace, so
        // a holder recycled from a bold row goes back to the normal style.
        if (unread || action) {
            holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
            holder.description.setTypeface(holder.description.getTypeface(), Typeface.BOLD);
        } else {
            holder.title.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            holder.description.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        }

        holder.title.setText(items.get(holder.getLayoutPosition()).getTitle());

        // A description set on the model, such as the invalid-values text from validateUpload,
        // replaces the status's own string resource.
        if (items.get(holder.getLayoutPosition()).getDescription() != null)
            holder.description.setText(items.get(holder.getLayoutPosition()).getDescription());
        else
            holder.description.setText(captureActivity.getString(status.getResourceId()));

        // Size text is set only when the app's showMessageSize setting is on.
        if (captureActivity.getApp().showMessageSize())
            holder.size.setText(clientConnector.getHistoryInfoSize(uniqueId));

        holder.time.setText(items.get(holder.getLayoutPosition()).getTime());
        // The background is reset to transparent before the status checks, so only an in-progress
        // row keeps the tinted background.
        holder.fullLayout.setBackgroundColor(ContextCompat.getColor(captureActivity, android.R.color.transparent));

        // Each status sets the action icon and the visibility of its area; the action listener
        // below handles the same status behind that icon. In-progress, new and uploaded rows have
        // no action, and WIFIPENDING, WAITING and RETRY share the retry icon.
        if (status.equals(ClientConnector.UploadStatus.INPROGRESS)) {
            holder.actionLayout.setVisibility(View.GONE);
            holder.fullLayout.setBackgroundColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryTransparent));
        }
        else if (status.equals(ClientConnector.UploadStatus.SAVEDSESSION)) {
            holder.action.setImageResource(R.mipmap.ic_edit);
            holder.actionLayout.setVisibility(View.VISIBLE);
        }
        else if (status.equals(ClientConnector.UploadStatus.NEW)) {
            holder.actionLayout.setVisibility(View.GONE);
        }
        else if (status.equals(ClientConnector.UploadStatus.UPLOADING)) {
            holder.action.setImageResource(R.mipmap.ic_close);
            holder.actionLayout.setVisibility(View.VISIBLE);
        }
        else if (status.equals(ClientConnector.UploadStatus.RETRY)) {
            holder.action.setImageResource(R.mipmap.ic_retry);
            holder.actionLayout.setVisibility(View.VISIBLE);
        }
        else if (status.equals(ClientConnector.UploadStatus.WIFIPENDING)) {
            holder.action.setImageResource(R.mipmap.ic_retry);
            holder.actionLayout.setVisibility(View.VISIBLE);
        }
        else if (status.equals(ClientConnector.UploadStatus.WAITING)) {
            holder.action.setImageResource(R.mipmap.ic_retry);
            holder.actionLayout.setVisibility(View.VISIBLE);
        }
        else if (status.equals(ClientConnector.UploadStatus.EDIT)) {
            holder.action.setImageResource(R.mipmap.ic_edit);
            holder.actionLayout.setVisibility(View.VISIBLE);
        }
        else if (status.equals(ClientConnector.UploadStatus.UPLOADED)) {
            holder.actionLayout.setVisibility(View.GONE);
        }
        else if (status.equals(ClientConnector.UploadStatus.FAILED)) {
            holder.action.setImageResource(R.mipmap.ic_alert_triangle);
            holder.actionLayout.setVisibility(View.VISIBLE);
        }
        else {
            // UNKNOWN and any status not listed above clear the icon and hide the action area.
            holder.action.setImageBitmap(null);
            holder.actionLayout.setVisibility(View.GONE);
        }

        // Outside UPLOADING the bar is reset to zero and hidden, so a recycled holder starts a new
        // upload from an empty bar.
        if (status.equals(ClientConnector.UploadStatus.UPLOADING)) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        else {
            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.GONE);
        }

        // The model's callback is replaced on every bind, so progress reaches the holder most
        // recently bound to this item, and only while that holder still shows it.
        final NotificationModel model = items.get(holder.getLayoutPosition());
        model.uploadProgressCallback = new NotificationModel.UploadProgressCallback() {
            @Override
            public void uploadProgress(final int percentage, final long uploaded, final long total) {
                // The holder's adapter position is checked when the callback fires, and the update
                // is dropped if the holder is detached or now shows another model. The percentage
                // argument is not used: for uploaded 3000 of total 12000 the bar gets 3000 * 100 /
                // 12000 = 25.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && items.get(holder.getAdapterPosition()) == model)
                    holder.progressBar.setProgress((int)(uploaded * 100 / total));
            }

            @Override
            public void uploadChanged(boolean processed, Throwable ex) {
                // A status change rebinds the item's row, which re-reads the status from history
                // info.
                notifyItemChanged(items.indexOf(model));
            }
        };

        // Both values are fixed at bind time: hasThumbs reflects the thumbnails of the entry or
        // its base, and previewUniqueId sends a notification's preview to the base entry it refers
        // to.
        final boolean hasThumbs = (thumbs.length() > 0);
        final String previewUniqueId = (notification) ? baseUniqueId : uniqueId;
        holder.fullLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // preview indexed attachments
                if (!status.equals(ClientConnector.UploadStatus.INPROGRESS)) {
                    // ReviewFragment replaces the content frame under the review back-stack name,
                    // so Back returns to this list.
                    if (hasThumbs) {
                        captureActivity.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, ReviewFragment.newInstance(previewUniqueId), "review")
                                .addToBackStack("review")
                                .commit();
                    }
                    else {
                        // Without thumbnails there is nothing to review, so only a message is
                        // shown.
                        Snackbar.make(view, R.string.error_no_images,
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
                // editing attachment, so return to boundary
                else {
                    // Popping the back stack leaves the list for the screen beneath it.
                    captureActivity.getSupportFragmentManager().popBackStack();
                }
            }
        });

        holder.actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The status captured at bind time picks the action; WAITING, RETRY and
                // WIFIPENDING all go through safeUpload, which rechecks the connection and the
                // login.
                if (status.equals(ClientConnector.UploadStatus.WAITING)) {
                    safeUpload(holder.getLayoutPosition(), uniqueId, view);
                }
                else if (status.equals(ClientConnector.UploadStatus.UPLOADING)) {
                    // Cancelling writes RETRY into history before the rebind, so the row then
                    // shows the retry icon and a further click restarts the upload through
                    // safeUpload.
                    clientConnector.cancelUpload(uniqueId);
                    clientConnector.setHistoryDataField(uniqueId, "status", ClientConnector.UploadStatus.RETRY.name());
                    notifyItemChanged(holder.getLayoutPosition());
                }
                else if (status.equals(ClientConnector.UploadStatus.RETRY)) {
                    safeUpload(holder.getLayoutPosition(), uniqueId, view);
                }
                else if (status.equals(ClientConnector.UploadStatus.FAILED)) {
                    // A failed entry shows its stored failure text in a dialog; closing the dialog
                    // is what moves the entry on to RETRY.
                    final Dialog dialogWarning = new Dialog(captureActivity);
                    dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogWarning.setContentView(R.layout.dialog_warning_large);

                    TextView textViewTitle = dialogWarning.findViewById(R.id.txt_dialog_warning_title);
                    textViewTitle.setText(captureActivity.getString(R.string.dialog_warning_title));

                    final TextView text = dialogWarning.findViewById(R.id.txt_dialog_warning_content);

                    // Shown when history info has no failed field.
                    String failed = "Upload failed";

                    try {
                        failed = info.getString("failed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    text.setText(failed);
                    ImageView copyButton = dialogWarning.findViewById(R.id.btn_copy);
                    copyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager clipboard = (ClipboardManager) captureActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The copied text is read from the TextView at click time, so it
                            // matches what the dialog shows.
                            ClipData clip = ClipData.newPlainText("Upload Error", text.getText());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(captureActivity, captureActivity.getString(R.string.clipboard_saved), Toast.LENGTH_SHORT).show();
                        }
                    });
                    TextView closeButton = dialogWarning.findViewById(R.id.btn_dialog_warning);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogWarning.dismiss();
                        }
                    });
                    dialogWarning.show();

                    // The dismiss listener runs for the close button and any other dismissal; it
                    // removes the failed text and sets RETRY, so the rebound row offers the retry
                    // action instead of the dialog.
                    dialogWarning.setOnDismissListener(new Dialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            clientConnector.removeHistoryDataField(uniqueId, "failed");
                            clientConnector.setHistoryDataField(uniqueId, "status", ClientConnector.UploadStatus.RETRY.name());
                            notifyItemChanged(holder.getLayoutPosition());
                        }
                    });
                }
                else if (status.equals(ClientConnector.UploadStatus.WIFIPENDING)) {
                    safeUpload(holder.getLayoutPosition(), uniqueId, view);
                }
                else if (status.equals(ClientConnector.UploadStatus.EDIT)) {
                    // saved session
                    final JSONObject sessionInfo = clientConnector.getHistoryInfo(clientConnector.getCaptureUniqueId());
                    // If a capture is in progress its history entry is marked SAVEDSESSION before
                    // this entry is restored, so that capture can be reopened from this list
                    // later.
                    if (sessionInfo != null)
                        clientConnector.setHistoryDataField(clientConnector.getCaptureUniqueId(), "status", ClientConnector.UploadStatus.SAVEDSESSION.name());

                    // restoreHistory makes this entry the current capture; the first pop leaves
                    // the list, and each of the indexing and camera fragments found by tag adds
                    // one more pop.
                    clientConnector.restoreHistory(uniqueId);
                    captureActivity.getSupportFragmentManager().popBackStack();

                    BoundaryDetectFragment camera = (BoundaryDetectFragment) captureActivity.getSupportFragmentManager().findFragmentByTag("camera");
                    IndexingFragment indexing = (IndexingFragment) captureActivity.getSupportFragmentManager().findFragmentByTag("indexing");
                    if (indexing != null) {
                        captureActivity.getSupportFragmentManager().popBackStack();
                    }
                    if (camera != null) {
                        captureActivity.getSupportFragmentManager().popBackStack();
                    }
                }
                else if (status.equals(ClientConnector.UploadStatus.SAVEDSESSION)) {
                    // saved session
                    final JSONObject sessionInfo = clientConnector.getHistoryInfo(clientConnector.getCaptureUniqueId());
                    if (sessionInfo != null)
                        clientConnector.setHistoryDataField(clientConnector.getCaptureUniqueId(), "status", ClientConnector.UploadStatus.SAVEDSESSION.name());

                    // Same restore sequence as for EDIT: the current capture is saved as
                    // SAVEDSESSION, this entry is restored, and the back stack is unwound past the
                    // list and any indexing or camera screen.
                    clientConnector.restoreHistory(uniqueId);
                    captureActivity.getSupportFragmentManager().popBackStack();

                    BoundaryDetectFragment camera = (BoundaryDetectFragment) captureActivity.getSupportFragmentManager().findFragmentByTag("camera");
                    IndexingFragment indexing = (IndexingFragment) captureActivity.getSupportFragmentManager().findFragmentByTag("indexing");
                    if (indexing != null) {
                        captureActivity.getSupportFragmentManager().popBackStack();
                    }
                    if (camera != null) {
                        captureActivity.getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });

        holder.trashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null result is a string resource id shown in a Snackbar; on success the
                // floating button is shown again, and this listener leaves the items list
                // unchanged.
                Integer error = clientConnector.removeHistory(uniqueId);
                if (error != null)
                    Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
                else {
                    btnFab.show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Work is posted to the UI thread, so callers on other threads can add items; insertion,
     * notification and scroll run together there, keeping the list and the adapter's count in
     * step.
     */
    public void addItem(final NotificationModel model) {
        // always prepend to the top
        captureActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.add(0, model);
                notifyItemInserted(0);
                recyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * Removes only the first model with the given id and notifies its exact position; an id not in
     * the list changes nothing. Unlike addItem, this runs on the calling thread.
     */
    public void removeItem(String uniqueId) {
        for (int currentPosition = 0; currentPosition < items.size(); currentPosition++) {
            if (items.get(currentPosition).getUniqueId().equals(uniqueId)) {
                items.remove(currentPosition);
                notifyItemRemoved(currentPosition);
                break;
            }
        }
    }

    /**
     * Gates each upload started from a row: without a connection it stops with a message, without
     * an active session it logs in and continues from the login callback, and otherwise
     * uploadAllowed decides. layoutPosition is the position at click time and is reused by the
     * later notifyItemChanged calls.
     */
    private void safeUpload(final int layoutPosition, final String uniqueId, final View view) {

        if (!ClientConnector.isConnected(captureActivity)) {
            Snackbar.make(view, R.string.error_upload_not_connected,
                    Snackbar.LENGTH_LONG)
                    .show();
            return;
        }

        if (!clientConnector.hasActiveSession()) {
            Snackbar.make(view, R.string.dialog_warning_login_loading,
                    Snackbar.LENGTH_LONG)
                    .show();

            // login first
            captureActivity.getApp().login(captureActivity, new ClientConnector.LoadCallback() {
                @Override
                public void loadCompleted(boolean success, Throwable ex) {
                    // After a successful login the saved doctype is applied before any upload.
                    if (success) {
                        captureActivity.getApp().setSavedDoctype();
                        if (uploadAllowed(view)) {
                            validateUpload(layoutPosition, uniqueId, view);
                        }
                        else {
                            // When uploads are not allowed after login, the entry is parked as
                            // WIFIPENDING, whose retry icon lets the user try again later.
                            clientConnector.setHistoryDataField(uniqueId, "status", ClientConnector.UploadStatus.WIFIPENDING.name());
                            notifyItemChanged(layoutPosition);
                        }
                    }
                    else {
                        // A failed login shows a message and leaves the entry's status unchanged.
                        Snackbar.make(view, R.string.error_reload_login_failed,
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });

        }
        else if (uploadAllowed(view)) {
            validateUpload(layoutPosition, uniqueId, view);
        }
    }

    /**
     * Returns the activity's isUploadAllowed decision; a false result also shows the no-wifi
     * message, so callers need not report it.
     */
    private boolean uploadAllowed(View view) {

        if (captureActivity.isUploadAllowed()) {
            return true;
        }

        Snackbar.make(view, R.string.error_upload_no_wifi,
                Snackbar.LENGTH_LONG)
                .show();

        return false;
    }

    /**
     * History info is read once before validation and is what upload receives. Entries with field
     * definitions are validated first: valid values upload, invalid values become EDIT with a
     * message, and an unfinished validation becomes FAILED with the exception's message.
     */
    private void validateUpload(final int layoutPosition, final String uniqueId, final View view) {

        final JSONObject info = clientConnector.getHistoryInfo(uniqueId);

        final JSONArray fieldDefinitions = clientConnector.getHistoryFieldDefinitions(uniqueId);
        // An empty definition array means there is nothing to validate, so the else branch uploads
        // at once.
        if (fieldDefinitions.length() > 0) {
            clientConnector.validateHistory(captureActivity, uniqueId, new ClientConnector.ValidateCallback() {
                @Override
                public void validateCompleted(boolean completed, Throwable ex, boolean validated) {

                    if (completed) {
                        if (validated) {
                            // An analytics select-content event marks each started upload, here
                            // and in the direct branch.
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, captureActivity.getString(R.string.action_uploading));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Started");
                            captureActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            try {
                                // A JSONException from upload marks the entry FAILED and stores
                                // its message in the failed field, which the FAILED dialog later
                                // shows.
                                clientConnector.upload(info);
                                notifyItemChanged(layoutPosition);
                            } catch (JSONException ex2) {
                                ex2.printStackTrace();
                                clientConnector.setHistoryDataField(uniqueId, "status", ClientConnector.UploadStatus.FAILED.name());
                                clientConnector.setHistoryDataField(uniqueId, "failed", ex2.getMessage());
                                notifyItemChanged(layoutPosition);
                                Snackbar.make(view, R.string.error_upload_failed,
                                        Snackbar.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            // Invalid values turn the row into EDIT, whose action reopens the
                            // entry for editing; the message goes into history's edit field and
                            // into the model's description, which the bind shows in place of the
                            // status text.
                            clientConnector.setHistoryDataField(uniqueId, "status", ClientConnector.UploadStatus.EDIT.name());
                            clientConnector.setHistoryDataField(uniqueId, "edit", captureActivity.getString(R.string.error_invalid_values));
                            items.get(layoutPosition).setDescription(captureActivity.getString(R.string.error_invalid_values));
                            notifyItemChanged(layoutPosition);
                        }
                    }
                    else {
                        // completed false means validation did not finish; the exception's message
                        // becomes the failure text shown by the FAILED dialog.
                        ex.printStackTrace();
                        clientConnector.setHistoryDataField(uniqueId, "status", ClientConnector.UploadStatus.FAILED.name());
                        clientConnector.setHistoryDataField(uniqueId, "failed", ex.getMessage());
                        notifyItemChanged(layoutPosition);
                        Snackbar.make(view, R.string.error_validating_fields,
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }
        else {

            // Entries without field definitions start the upload directly, with the same start
            // event and failure handling as the validated path.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, captureActivity.getString(R.string.action_uploading));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Started");
            captureActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            try {
                clientConnector.upload(info);
                notifyItemChanged(layoutPosition);
            } catch (JSONException ex) {
                ex.printStackTrace();
                clientConnector.setHistoryDataField(uniqueId, "status", ClientConnector.UploadStatus.FAILED.name());
                clientConnector.setHistoryDataField(uniqueId, "failed", ex.getMessage());
                notifyItemChanged(layoutPosition);
                Snackbar.make(view, R.string.error_upload_failed,
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

}

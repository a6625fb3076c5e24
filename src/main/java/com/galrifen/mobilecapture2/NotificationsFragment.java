/*
 * Shows the capture and notification history as a list and keeps it current while the view exists.
 * The list is built once from the connector's history entries in onViewCreated. An upload callback
 * forwards progress to matching items, and a notifications callback adds fetched messages and
 * removes deleted ones through the adapter. Both callbacks are registered in onViewCreated and
 * unregistered in onDestroyView, which also pushes the active notification count to any
 * unread-count listener. On each pause, ids in messageReadList have their "unread" history field
 * removed. A floating button, hidden for web launches, starts a new capture and opens the camera.
 */
package com.galrifen.mobilecapture2;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galrifen.mobilecapture2.adapters.NotificationsRecyclerAdapter;
import com.galrifen.mobilecapture2.models.NotificationModel;
import com.galrifen.mobilecapture2.util.DividerItemDecoration;
import com.galrifen.mobilecapture2sdk.BoundaryDetectFragment;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    /**
     * Set in onViewCreated and used by onResume, onPause and onDestroyView, so those methods rely
     * on the view having been created first.
     */
    private CaptureActivity captureActivity;
    private FloatingActionButton btnFab;
    private ClientConnector.NotificationsCallback notificationsCallback;
    private ClientConnector.UploadListCallback uploadListCallback;
    /**
     * Public so it can be filled from outside this class. onPause removes the "unread" field for
     * every id held here, and nothing in this class clears the list, so the same ids are processed
     * again on later pauses.
     */
    public List<String> messageReadList = new ArrayList<>();

    /**
     * Returns null until onViewCreated has run.
     */
    public FloatingActionButton getFab() {
        return btnFab;
    }

    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the host to be a CaptureActivity; any other host throws
        // ClassCastException here.
        captureActivity = (CaptureActivity) getActivity();
        captureActivity.setToolbarTitle(getResources().getString(R.string.title_fragment_notifications));
        captureActivity.showFooter(false);
        final ClientConnector clientConnector = captureActivity.getApp().getClientConnector();
        btnFab = view.findViewById(R.id.btn_fab);
        if(!captureActivity.getApp().isStartedFromWeb()) {
            Animation fabAnimIn = AnimationUtils.loadAnimation(getContext(), R.anim.fabin);
            // The entrance animation starts 300 ms after the view appears.
            fabAnimIn.setStartOffset(300);
            btnFab.startAnimation(fabAnimIn);

            btnFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The session is created and this fragment popped before looking for the
                    // "camera" fragment. The camera is opened only when no such fragment exists.
                    // popBackStack is asynchronous, so openCamera is posted 100 ms later on the
                    // main thread rather than called directly.
                    clientConnector.createCaptureSession();
                    captureActivity.getSupportFragmentManager().popBackStack();
                    BoundaryDetectFragment fragment = (BoundaryDetectFragment) captureActivity.getSupportFragmentManager().findFragmentByTag("camera");
                    if (fragment == null) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                captureActivity.openCamera();
                            }
                        }, 100);
                    }
                }
            });
        } else {
            // INVISIBLE keeps the button's layout space; onDestroyView also skips its exit
            // animation in this case.
            btnFab.setVisibility(View.INVISIBLE);
        }
        DividerItemDecoration itemDecor = new DividerItemDecoration(captureActivity, LinearLayoutManager.VERTICAL);
        RecyclerView notificationsRecycler = view.findViewById(R.id.recycler_notifications);
        notificationsRecycler.setHasFixedSize(true);
        notificationsRecycler.addItemDecoration(itemDecor);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(captureActivity);
        notificationsRecycler.setLayoutManager(recyclerViewLayoutManager);

        // This same list instance is passed to the adapter and scanned by the upload callback, so
        // both work on the items built here.
        final List<NotificationModel> notificationItems = new ArrayList<>();
        final JSONArray history = clientConnector.historyEntries();
        // A JSONException inside the loop skips only that entry; later entries are still
        // processed.
        for (int i = 0; i < history.length(); i++) {
            try {
                JSONObject historyEntry = history.getJSONObject(i);
                // Stays empty when the datetime cannot be parsed or when the message day is later
                // than today, since none of the three branches below match.
                String time = "";
                try {
                    String date = historyEntry.getString("datetime");
                    Date day = new Date();
                    // Entries store time as yyyyMMddHHmm. Days are then compared as yyyyMMdd
                    // integers, which order the same way as dates. A message from today shows as a
                    // clock time such as "2:30 PM". One from the day before shows "Yesterday". Any
                    // smaller day number shows month and day.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                    Date msgDate = sdf.parse(date);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
                    Integer curDay = Integer.parseInt(sdf2.format(day));
                    Calendar yesterday = Calendar.getInstance();
                    // Calendar.add handles month and year rollover, so the first of a month
                    // correctly yields the last day of the previous month.
                    yesterday.add(Calendar.DATE, -1);
                    Integer prevDay = Integer.parseInt(sdf2.format(yesterday.getTime()));
                    Integer msgDay = Integer.parseInt(sdf2.format(msgDate));
                    if(curDay.equals(msgDay)) {
                        sdf2 = new SimpleDateFormat("h:mm a");
                        time = sdf2.format(msgDate);
                    } else if(prevDay.equals(msgDay)) {
                        time = "Yesterday";
                    } else if(msgDay < prevDay) {
                        sdf2 = new SimpleDateFormat("MMM d");
                        time = sdf2.format(msgDate);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                //if history item is a general notification
                if (historyEntry.has("notification") && !historyEntry.isNull("notification")) {
                    NotificationModel item = new NotificationModel(historyEntry.getString("uniqueId"), historyEntry.getString("title"), historyEntry.getString("description"), time);
                    notificationItems.add(item);
                } else {
                    //otherwise the history item is a capture
                    String title = null;
                    // A capture's title falls back to documentTypeDisplayName. The description
                    // prefers "edit" over "description" and stays null when neither is present.
                    if (historyEntry.has("title") && !historyEntry.isNull("title"))
                        title = historyEntry.getString("title");
                    else
                        title = historyEntry.getString("documentTypeDisplayName");
                    String description = null;
                    if(historyEntry.has("edit") && !historyEntry.isNull("edit")){
                        description = historyEntry.getString("edit");
                    } else if(historyEntry.has("description") && !historyEntry.isNull("description")){
                        description = historyEntry.getString("description");
                    }
                    NotificationModel item = new NotificationModel(historyEntry.getString("uniqueId"), title, description, time);
                    notificationItems.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Events are matched to items by uniqueId. Items without an uploadProgressCallback are
        // ignored, and every matching item is notified, not just the first.
        uploadListCallback = new ClientConnector.UploadListCallback() {
            @Override
            public void uploadStatusChanged(String uniqueId, boolean processed, Throwable error) {
                for (NotificationModel notificationModel : notificationItems) {
                    if (notificationModel.getUniqueId()!=null && notificationModel.getUniqueId().equals(uniqueId) && notificationModel.uploadProgressCallback != null)
                        notificationModel.uploadProgressCallback.uploadChanged(processed, error);
                }
            }

            @Override
            public void uploadProgress(String uniqueId, int percent, long current, long total) {
                for (NotificationModel notificationModel : notificationItems) {
                    if (notificationModel.getUniqueId()!=null && notificationModel.getUniqueId().equals(uniqueId) && notificationModel.uploadProgressCallback != null)
                        notificationModel.uploadProgressCallback.uploadProgress(percent, current, total);
                }
            }

            @Override
            public void uploadMetadataFinished(String uniqueId) {
                //nothing to do here
            }
        };
        //track the upload progress of any listed captures
        clientConnector.addUploadListCallback(uploadListCallback);

        // The adapter gets the shared item list, the fragment and the button.
        final NotificationsRecyclerAdapter notificationAdapter = new NotificationsRecyclerAdapter(notificationItems, captureActivity, this, notificationsRecycler, btnFab);
        notificationsRecycler.setAdapter(notificationAdapter);

        notificationsCallback = new ClientConnector.NotificationsCallback() {
            @Override
            public void notificationsFetched(int count, Throwable error) {
                if (error == null) {
                    // Indexes run downward from count-1 to 0, and each item goes through
                    // adapter.addItem. Missing title or description become "" here, unlike the
                    // history path above. The first JSONException breaks the loop, so lower
                    // indexes are not added.
                    for (int i = count - 1; i > -1; i--) {
                        try {
                            JSONObject notification = clientConnector.getHistoryInfo(i);
                            String time = "";
                            try {
                                String date = notification.getString("datetime");
                                Date day = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                                Date msgDate = sdf.parse(date);
                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
                                Integer curDay = Integer.parseInt(sdf2.format(day));
                                Calendar yesterday = Calendar.getInstance();
                                yesterday.add(Calendar.DATE, -1);
                                Integer prevDay = Integer.parseInt(sdf2.format(yesterday.getTime()));
                                Integer msgDay = Integer.parseInt(sdf2.format(msgDate));
                                if(curDay.equals(msgDay)) {
                                    sdf2 = new SimpleDateFormat("h:mm a");
                                    time = sdf2.format(msgDate);
                                } else if(prevDay.equals(msgDay)) {
                                    time = "Yesterday";
                                } else if(msgDay < prevDay) {
                                    sdf2 = new SimpleDateFormat("MMM d");
                                    time = sdf2.format(msgDate);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            NotificationModel item = new NotificationModel(notification.getString("uniqueId"), notification.has("title")?notification.getString("title"):"", notification.has("description")?notification.getString("description"):"", time);
                            notificationAdapter.addItem(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } else
                    System.out.println("Could not fetch notification messages - "+error.getMessage());
            }

            @Override
            public void notificationRemoved(String uniqueId) {
                notificationAdapter.removeItem(uniqueId);
            }
        };
        //newly fetched notifications are added to the list
        clientConnector.setNotificationsCallback(notificationsCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to analytics on every resume, not only the first.
        captureActivity.mFirebaseAnalytics.setCurrentScreen(captureActivity, getString(R.string.title_fragment_notifications), "NotificationsFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientConnector clientConnector = captureActivity.getApp().getClientConnector();
        // Both checks express the same condition. Each id loses its "unread" field in the
        // connector's history data.
        if (!messageReadList.isEmpty() && messageReadList.size() > 0) {
            for (int i = 0; i < messageReadList.size(); i++) {
                clientConnector.removeHistoryDataField(messageReadList.get(i), "unread");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Registrations made in onViewCreated are undone here so the connector stops calling into
        // a destroyed view and adapter.
        super.onDestroyView();

        //the fab is only animated out when it is used, i.e. not started from web
        if(!captureActivity.getApp().isStartedFromWeb()) {
            Animation fabAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.fabout);
            btnFab.startAnimation(fabAnimOut);
        }
        ClientConnector clientConnector = captureActivity.getApp().getClientConnector();
        if (uploadListCallback != null)
            clientConnector.removeUploadListCallback(uploadListCallback);
        if (notificationsCallback != null)
            clientConnector.removeNotificationsCallback();
        // The unread listener, when set, receives the connector's active count after any "unread"
        // fields removed in onPause.
        if (clientConnector.getNotificationsUnreadCallback() != null)
            clientConnector.getNotificationsUnreadCallback().onCountChanged(clientConnector.getActiveNotificationsCount());
    }
}

/*
 * Keeps one user's capture state in memory and mirrors it to JSON files. updateRecord writes the
 * live capture (captureId, pages, values, hidden names, errors) into its history record, and
 * persist saves it, but only after setCachePaths has set a user folder. Login and
 * reloadConfiguration feed setConfiguration, which chooses the document type whose field
 * definitions the capture uses; loadFields and validate then consult the server about those
 * fields. Uploads send a history record's metadata, then each page file, then a finish call, and
 * report through the registered UploadListCallbacks. Fetched server messages become history
 * records, counted for the unread callback.
 */
package com.galrifen.mobilecapture2sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the capture server: login and configuration, the current capture, the per-user
 * history, uploads and server messages. One shared instance; state is guarded by this object's
 * lock, network runs on worker threads and every callback is posted to the main thread.
 * Storage per user: files/users/KEY/{history.json, configuration.json, session.json, messages.json, pages/ID/}.
 */
public class ClientConnector {

    /**
     * loadCompleted gets true with a null error, or false with the cause.
     */
    public interface LoadCallback { void loadCompleted(boolean success, Throwable error); }
    public interface UpdateFieldsFromServerCallback { void updateFieldsFromServerCompleted(boolean success, Throwable error); }
    /**
     * completed says the request finished; validated is the server's verdict and is false whenever
     * completed is false.
     */
    public interface ValidateCallback { void validateCompleted(boolean completed, Throwable error, boolean validated); }
    public interface NotificationsCallback {
        void notificationsFetched(int count, Throwable error);
        void notificationRemoved(String uniqueId);
    }
    public interface NotificationsUnreadCallback { void onCountChanged(int unreadCount); }
    /**
     * processed is true only when an upload finished without error. uploadMetadataFinished fires
     * after the metadata request, before any page is sent.
     */
    public interface UploadListCallback {
        void uploadStatusChanged(String uniqueId, boolean processed, Throwable error);
        void uploadProgress(String uniqueId, int percent, long current, long total);
        void uploadMetadataFinished(String uniqueId);
    }

    /**
     * Stored in history records by name under "status"; each value carries the string resource
     * shown for it.
     */
    public enum UploadStatus {
        NEW(R.string.upload_status_new), INPROGRESS(R.string.upload_status_inprogress),
        WAITING(R.string.upload_status_waiting), WIFIPENDING(R.string.upload_status_wifipending),
        UPLOADING(R.string.upload_status_uploading), UPLOADED(R.string.upload_status_uploaded),
        RETRY(R.string.upload_status_retry), FAILED(R.string.upload_status_failed),
        EDIT(R.string.upload_status_edit), SAVEDSESSION(R.string.upload_status_savedsession),
        UNKNOWN(R.string.upload_status_unknown);

        private final int resourceId;

        UploadStatus(int resourceId) { this.resourceId = resourceId; }

        /**
         * Unlike valueOf, returns UNKNOWN instead of throwing for null or an unrecognised name.
         */
        public static UploadStatus safeValueOf(String s) {
            for (UploadStatus status : values()) {
                if (status.name().equals(s)) return status;
            }
            return UNKNOWN;
        }

        public int getResourceId() { return resourceId; }
    }

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /**
     * Thumbnail width in pixels; the height follows the page's aspect ratio.
     */
    private static final int THUMB_WIDTH = 240;

    /** A 4xx/5xx answer; body is the server's {"error": ...} object. */
    private static class HttpError extends IOException {
        final int code;
        final JSONObject body;

        HttpError(int code, JSONObject body) {
            // With no "error" text in the body, the message is "Server error " plus the code, e.g.
            // "Server error 500".
            super(body.optString("error", "Server error " + code));
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Shared by the thread that starts an upload, the worker running it and cancelUpload, hence
     * the volatile fields. connection is whichever request is in flight, so cancelling can
     * disconnect it. percent starts at -1 so that a first progress of 0 is still reported.
     */
    private static class Upload {
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        volatile int percent = -1;
    }

    private final Context context;
    private final String baseUrl;
    /**
     * Every callback is posted through this handler, so listeners run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A cached pool does not queue tasks behind one another, so saves, validation and several
     * uploads can run at once.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();

    /**
     * deviceToken defaults to empty, so login bodies always carry the key.
     */
    private String sessionId, userIdentifier, deviceToken = "";
    /**
     * active is set by a successful login and cleared by the offline fallback, by clearSession and
     * by any 401 answer. loadFields and markMessageRead send nothing without it.
     */
    private boolean active, enableOffline;
    private JSONObject configuration, documentType;
    /**
     * Definitions of the current capture's fields: the selected type's own, a restored record's,
     * or those the server sent.
     */
    private JSONArray fieldDefs = new JSONArray();

    /**
     * Null until setCachePaths runs; until then persist writes nothing and storage() falls back to
     * users/_.
     */
    private File userDir;
    /**
     * Kept newest first: new records and fetched notifications are inserted at index 0.
     */
    private final List<JSONObject> history = new ArrayList<>();

    /**
     * Each capture gets a fresh random id; pages holds absolute file paths in page order.
     */
    private String captureId = newId(), customData;
    private final List<String> pages = new ArrayList<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Map<String, String> errors = new HashMap<>();
    /**
     * True while a saveLater task is queued but has not yet started.
     */
    private boolean savePending;

    /**
     * Running uploads, keyed by record id. An id present here is not started again, cannot be
     * removed from history and is skipped by checkLostUploads.
     */
    private final Map<String, Upload> uploads = new HashMap<>();
    /**
     * Message ids whose read mark has been sent or is being sent.
     */
    private final Set<String> readSent = new HashSet<>();
    /**
     * Copy-on-write lets the main thread iterate while other threads add or remove listeners.
     */
    private final List<UploadListCallback> uploadCallbacks = new CopyOnWriteArrayList<>();
    private volatile NotificationsCallback notificationsCallback;
    private volatile NotificationsUnreadCallback unreadCallback;

    public ClientConnector(Context context) {
        this.context = context.getApplicationContext();
        // open() appends paths such as "login" directly to this base.
        this.baseUrl = context.getString(R.string.server_url);
    }

    //////////////////////////////////////////
    // Static helpers
    //////////////////////////////////////////

    public static boolean isConnected(Context context) {
        // Null when no network is active.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static HashMap<String, String> jsonToHashMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // getString coerces non-string values, so numbers and nested objects arrive as text;
            // the returned map is unordered.
            map.put(key, json.getString(key));
        }
        return map;
    }

    //////////////////////////////////////////
    // Session, login and configuration
    //////////////////////////////////////////

    public synchronized void setCachePaths(Context context, String userKey) {
        String key = userKey == null || userKey.isEmpty() ? "_" : userKey.replaceAll("[^A-Za-z0-9@_-]", "_");
        File dir = new File(context.getFilesDir(), "users/" + key);
        // The same user again: nothing is reloaded or reset.
        if (dir.equals(userDir)) return;
        // Saves the outgoing user's capture into that user's history before switching, if it has a
        // record.
        if (userDir != null && updateRecord(false) != null) persist();
        userDir = dir;
        dir.mkdirs();
        history.clear();
        try {
            JSONArray saved = new JSONArray(readFile(new File(dir, "history.json")));
            for (int i = 0; i < saved.length(); i++) history.add(saved.getJSONObject(i));
        } catch (IOException | JSONException e) {
            // no history yet
        }
        // A capture of the previous user stays with that user; ids set before (web start) are kept.
        if (!pages.isEmpty()) resetCapture();
        // Values, hidden names and errors never carry over to the new user, even when no pages
        // were taken.
        values.clear();
        hidden.clear();
        errors.clear();
    }

    /**
     * The request runs on the calling thread and only the callback is posted, so this must not be
     * called on the main thread.
     */
    public void login(Context context, String email, String password, LoadCallback cb) {
        try {
            JSONObject body = new JSONObject().put("email", email).put("password", password);
            doLogin("login", body, cb);
        } catch (JSONException e) {
            done(cb, false, e);
        }
    }

    public void login(Context context, String configurationUniqueId, LoadCallback cb) {
        try {
            JSONObject body;
            synchronized (this) {
                // Sends the configuration id with the current session and user ids, as empty
                // strings when unset.
                body = new JSONObject().put("configurationUniqueId", configurationUniqueId)
                        .put("sessionId", sessionId == null ? "" : sessionId)
                        .put("userIdentifier", userIdentifier == null ? "" : userIdentifier);
            }
            doLogin("login/configuration", body, cb);
        } catch (JSONException e) {
            done(cb, false, e);
        }
    }

    private void doLogin(String path, JSONObject body, LoadCallback cb) throws JSONException {
        synchronized (this) {
            // The token is read under the lock and added to every login body.
            body.put("deviceToken", deviceToken);
        }
        try {
            // The answer must carry "configuration", "sessionId" and "userIdentifier". A missing
            // key raises JSONException, which the login methods report through the callback.
            JSONObject answer = call("POST", path, body, null);
            JSONObject config = answer.getJSONObject("configuration");
            synchronized (this) {
                sessionId = answer.getString("sessionId");
                userIdentifier = answer.getString("userIdentifier");
                active = true;
                // Applying and caching together means the offline fallback later reads what was
                // last applied.
                setConfiguration(config);
                saveConfiguration();
            }
            done(cb, true, null);
        } catch (HttpError e) {
            // Caught before the IOException branch: the server did answer, so the offline fallback
            // does not apply. A 401 becomes a LoginThrowable carrying the body's "deactivated"
            // flag; other codes pass on as the HttpError.
            done(cb, false, e.code == HttpURLConnection.HTTP_UNAUTHORIZED ? new LoginThrowable(e.body.optBoolean("deactivated"), e.getMessage()) : e);
        } catch (IOException e) {
            // Offline: the user's cached configuration lets the app run without a session.
            boolean cached = false;
            synchronized (this) {
                active = false;
                // Only with offline enabled and a user folder. The callback then reports success
                // with no error, even though active stays false.
                if (enableOffline && userDir != null) {
                    try {
                        setConfiguration(new JSONObject(readFile(new File(userDir, "configuration.json"))));
                        cached = true;
                    } catch (IOException | JSONException ignored) {
                        // no cache
                    }
                }
            }
            done(cb, cached, cached ? null : e);
        }
    }

    public synchronized boolean hasActiveSession() { return active; }

    public synchronized void clearSession() {
        sessionId = null;
        userIdentifier = null;
        active = false;
    }

    public synchronized void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public synchronized void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }

    public synchronized void setDeviceUniqueToken(String token) { deviceToken = token == null ? "" : token; }

    public synchronized void setEnableOffline(boolean enable) { enableOffline = enable; }

    public synchronized boolean isEnableOffline() { return enableOffline; }

    /**
     * Runs on a worker; the session header added by open() identifies the user.
     */
    public void reloadConfiguration(Context context, final LoadCallback cb) {
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject config = call("GET", "configuration", null, null).getJSONObject("configuration");
                    synchronized (ClientConnector.this) {
                        setConfiguration(config);
                        saveConfiguration();
                    }
                    done(cb, true, null);
                } catch (IOException | JSONException e) {
                    done(cb, false, e);
                }
            }
        });
    }

    private void setConfiguration(JSONObject config) {
        // Remembers the selected type by name, so a reloaded configuration keeps the same
        // selection.
        String selected = documentType == null ? null : documentType.optString("Name");
        configuration = config;
        JSONArray types = types();
        documentType = null;
        for (int i = 0; i < types.length() && documentType == null; i++) {
            JSONObject type = types.optJSONObject(i);
            // With no previous selection the first non-null type is taken; otherwise the type with
            // the same Name. Example: "Invoice" was selected and the new configuration lacks it,
            // so the fallback below picks index 0.
            if (type != null && (selected == null || selected.equals(type.optString("Name")))) documentType = type;
        }
        // Null when the configuration has no types, and fieldDefs is then empty. Server-sent
        // definitions are replaced by the type's own.
        if (documentType == null) documentType = types.optJSONObject(0);
        fieldDefs = fields(documentType);
    }

    private void saveConfiguration() {
        // Called only after setConfiguration, so configuration is non-null here.
        if (userDir != null) writeFile(new File(userDir, "configuration.json"), configuration.toString());
    }

    private void done(final LoadCallback cb, final boolean success, final Throwable error) {
        main.post(new Runnable() {
            public void run() { cb.loadCompleted(success, error); }
        });
    }

    //////////////////////////////////////////
    // Document types and fields
    //////////////////////////////////////////

    private JSONArray types() {
        // Returns an empty array when there is no configuration or no "DocumentTypes", so callers
        // can loop without null checks.
        JSONArray types = configuration == null ? null : configuration.optJSONArray("DocumentTypes");
        return types == null ? new JSONArray() : types;
    }

    private static JSONArray fields(JSONObject type) {
        JSONArray fields = type == null ? null : type.optJSONArray("Fields");
        return fields == null ? new JSONArray() : fields;
    }

    public synchronized JSONArray getDocumentTypes() throws JSONException { return types(); }

    public synchronized JSONObject getDocumentType() throws JSONException {
        // Returns the live object, or a new empty one when no type is selected.
        return documentType == null ? new JSONObject() : documentType;
    }

    public synchronized void selectDocumentType(int index) throws JSONException {
        JSONArray types = types();
        // The index counts getDocumentTypes' entries; an index out of range throws and leaves the
        // selection unchanged. Entered values are kept, errors are cleared.
        if (index < 0 || index >= types.length()) throw new JSONException("No document type at " + index);
        documentType = types.getJSONObject(index);
        fieldDefs = fields(documentType);
        errors.clear();
    }

    public synchronized int getFieldDefinitionCount() { return visible(fieldDefs, hidden).length(); }

    public synchronized JSONArray getFieldDefinitions() throws JSONException { return visible(fieldDefs, hidden); }

    /**
     * Keeps, in order, the definitions whose "Name" is not hidden; non-object entries are dropped.
     */
    private static JSONArray visible(JSONArray defs, Set<String> hiddenNames) {
        JSONArray shown = new JSONArray();
        for (int i = 0; i < defs.length(); i++) {
            JSONObject def = defs.optJSONObject(i);
            if (def != null && !hiddenNames.contains(def.optString("Name"))) shown.put(def);
        }
        return shown;
    }

    public void initializeFieldsFromServer(UpdateFieldsFromServerCallback cb) throws JSONException { loadFields(cb); }

    public void updateFieldsFromServer(Context context, UpdateFieldsFromServerCallback cb) throws JSONException { loadFields(cb); }

    // Types with GetFieldMetadataFromServer get their definitions (and lookup fills) from the server.
    private void loadFields(final UpdateFieldsFromServerCallback cb) throws JSONException {
        final JSONObject type, request;
        synchronized (this) {
            type = documentType;
            // No request is made when there is no type, the type lacks GetFieldMetadataFromServer,
            // or there is no active session; the callback then reports success at once.
            if (type == null || !type.optBoolean("GetFieldMetadataFromServer") || !active) {
                request = null;
            } else {
                // The current values go with the type name, copied under the lock so the worker
                // sends a fixed snapshot.
                request = new JSONObject().put("documentType", type.getString("Name")).put("values", new JSONObject(values));
            }
        }
        if (request == null) {
            fieldsDone(cb, true, null);
            return;
        }
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONArray defs = call("POST", "fields", request, null).getJSONArray("fields");
                    synchronized (ClientConnector.this) {
                        // Identity check: if another type was selected while the request ran, the
                        // answer is dropped, though the callback still reports success.
                        if (documentType == type) {
                            fieldDefs = defs;
                            for (int i = 0; i < defs.length(); i++) {
                                JSONObject def = defs.getJSONObject(i);
                                // Read-only fields with a non-null default take that default,
                                // replacing whatever was entered.
                                if (isReadOnly(def) && !def.isNull("DefaultValue"))
                                    values.put(def.getString("Name"), def.getString("DefaultValue"));
                            }
                        }
                    }
                    saveLater();
                    fieldsDone(cb, true, null);
                } catch (IOException | JSONException e) {
                    fieldsDone(cb, false, e);
                }
            }
        });
    }

    private void fieldsDone(final UpdateFieldsFromServerCallback cb, final boolean success, final Throwable error) {
        main.post(new Runnable() {
            public void run() { cb.updateFieldsFromServerCompleted(success, error); }
        });
    }

    public synchronized String getFieldValue(String fieldName) throws JSONException { return values.get(fieldName); }

    /**
     * A null value removes the field; the change reaches the history record through saveLater.
     */
    public void setFieldValue(String fieldName, String value) {
        synchronized (this) {
            if (value == null) values.remove(fieldName);
            else values.put(fieldName, value);
        }
        saveLater();
    }

    public synchronized void addHiddenFieldName(String fieldName) throws JSONException { hidden.add(fieldName); }

    public synchronized String getErrorMessage(String fieldName) throws JSONException { return errors.get(fieldName); }

    public void validate(Context context, ValidateCallback cb) throws JSONException {
        JSONObject request;
        synchronized (this) {
            // Sends an empty type name when none is selected.
            request = new JSONObject().put("documentType", documentType == null ? "" : documentType.optString("Name"))
                    .put("values", new JSONObject(values));
        }
        // keepErrors is true here, so the server's per-field messages replace what getErrorMessage
        // returns.
        validate(request, true, cb);
    }

    /**
     * Validates a stored record's type and values without touching the current capture's errors.
     */
    public void validateHistory(Context context, String uniqueId, ValidateCallback cb) {
        try {
            JSONObject request;
            synchronized (this) {
                JSONObject record = find(uniqueId);
                if (record == null) throw new JSONException("Unknown history record " + uniqueId);
                // fieldValues is stored as JSON text and parsed back here; a bad record ends in
                // the catch below with completed false.
                request = new JSONObject().put("documentType", record.getString("documentType"))
                        .put("values", new JSONObject(record.getString("fieldValues")));
            }
            validate(request, false, cb);
        } catch (final JSONException e) {
            validateDone(cb, false, e, false);
        }
    }

    private void validate(final JSONObject request, final boolean keepErrors, final ValidateCallback cb) {
        worker.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject answer = call("POST", "validate", request, null);
                    // The answer needs "valid". "errors" maps field names to messages and may be
                    // absent, which clears all errors.
                    boolean valid = answer.getBoolean("valid");
                    JSONObject found = answer.optJSONObject("errors");
                    if (keepErrors) synchronized (ClientConnector.this) {
                        errors.clear();
                        if (found != null) errors.putAll(jsonToHashMap(found));
                    }
                    validateDone(cb, true, null, valid);
                } catch (IOException | JSONException e) {
                    validateDone(cb, false, e, false);
                }
            }
        });
    }

    private void validateDone(final ValidateCallback cb, final boolean completed, final Throwable error, final boolean valid) {
        main.post(new Runnable() {
            public void run() { cb.validateCompleted(completed, error, valid); }
        });
    }

    /**
     * Case-insensitive, so "amount" counts as Amount; a definition without "Type" matches no type.
     */
    private static boolean isType(JSONObject def, String type) { return type.equalsIgnoreCase(def.optString("Type")); }

    public boolean isString(JSONObject def) throws JSONException { return isType(def, "String"); }
    public boolean isNumber(JSONObject def) throws JSONException { return isType(def, "Number"); }
    public boolean isAmount(JSONObject def) throws JSONException { return isType(def, "Amount"); }
    public boolean isBoolean(JSONObject def) throws JSONException { return isType(def, "Boolean"); }
    public boolean isDate(JSONObject def) throws JSONException { return isType(def, "Date"); }
    public boolean isDatetime(JSONObject def) throws JSONException { return isType(def, "DateTime"); }
    public boolean isLookup(JSONObject def) throws JSONException { return isType(def, "Lookup"); }
    public boolean isBarcode(JSONObject def) throws JSONException { return isType(def, "Barcode"); }
    /**
     * Missing flags read as false through optBoolean.
     */
    public boolean isRequired(JSONObject def) throws JSONException { return def.optBoolean("Required"); }
    public boolean isReadOnly(JSONObject def) throws JSONException { return def.optBoolean("ReadOnly"); }
    public boolean isPassword(JSONObject def) throws JSONException { return def.optBoolean("Password"); }

    //////////////////////////////////////////
    // Capture session
    //////////////////////////////////////////

    public synchronized void createCaptureSession() {
        // Saves the current capture into its record first; an in-progress one is set aside as
        // SAVEDSESSION rather than finished.
        JSONObject record = updateRecord(false);
        if (record != null && UploadStatus.INPROGRESS.name().equals(record.optString("status")))
            put(record, "status", UploadStatus.SAVEDSESSION.name());
        resetCapture();
        // The new id has no record yet, so persist deletes session.json.
        persist();
    }

    private void resetCapture() {
        // The selected document type stays; the field definitions go back to that type's own.
        captureId = newId();
        customData = null;
        pages.clear();
        values.clear();
        hidden.clear();
        errors.clear();
        fieldDefs = fields(documentType);
    }

    public synchronized String getCaptureUniqueId() { return captureId; }

    /**
     * Only the id changes; a record under the old id is not renamed.
     */
    public synchronized void setCaptureUniqueId(String uniqueId) { captureId = uniqueId; }

    public synchronized void setCustomData(String customData) { this.customData = customData; }

    public void addCaptureImage(Mat page) {
        File dir;
        synchronized (this) {
            // One folder per capture, named by the id with unsafe characters replaced.
            dir = new File(storage(), "pages/" + captureId.replaceAll("[^A-Za-z0-9_-]", "_"));
        }
        dir.mkdirs();
        File file = new File(dir, newId() + ".jpg");
        // Encoding runs outside the lock, so other calls are not held up by file writes.
        writePage(page, file);
        synchronized (this) {
            pages.add(file.getAbsolutePath());
            // The first page creates the record, and every added page marks it INPROGRESS again.
            put(updateRecord(true), "status", UploadStatus.INPROGRESS.name());
            persist();
        }
    }

    private static void writePage(Mat page, File file) {
        Imgcodecs.imwrite(file.getPath(), page);
        Mat thumb = new Mat();
        // The height keeps the aspect ratio and is at least 1. Example: a 2480×3508 page gives
        // round(339.48), so the thumbnail is 240×339.
        Imgproc.resize(page, thumb, new Size(THUMB_WIDTH, Math.max(1, Math.round(page.rows() * (double) THUMB_WIDTH / page.cols()))));
        Imgcodecs.imwrite(thumbOf(file.getPath()), thumb);
        thumb.release();
    }

    /**
     * Only a trailing ".jpg" changes: "p/x.jpg" becomes "p/x_thumb.jpg".
     */
    private static String thumbOf(String page) { return page.replaceAll("\\.jpg$", "_thumb.jpg"); }

    public synchronized int getCaptureCount() { return pages.size(); }

    public synchronized File getThumbnail(int index) {
        // An index out of range returns a placeholder path in the storage folder rather than null.
        return index >= 0 && index < pages.size() ? new File(thumbOf(pages.get(index))) : new File(storage(), "none.jpg");
    }

    public synchronized void moveCaptureImage(int from, int to) {
        if (from < 0 || from >= pages.size() || to < 0 || to >= pages.size()) return;
        // Removes, then inserts: pages [A, B, C] with from 0 and to 2 become [B, C, A].
        pages.add(to, pages.remove(from));
        if (updateRecord(false) != null) persist();
    }

    public void rotateCaptureImage(int index) {
        String path;
        synchronized (this) {
            if (index < 0 || index >= pages.size()) return;
            path = pages.get(index);
        }
        // Read and rewrite happen outside the lock. The page and its thumbnail are overwritten in
        // place, so paths and the record stay the same. An unreadable file gives an empty Mat and
        // no change.
        Mat image = Imgcodecs.imread(path);
        if (image.empty()) return;
        Mat rotated = new Mat();
        Core.rotate(image, rotated, Core.ROTATE_90_CLOCKWISE);
        writePage(rotated, new File(path));
        image.release();
        rotated.release();
    }

    public synchronized void removeCaptureImage(int index) {
        if (index < 0 || index >= pages.size()) return;
        // Deletes the page and its thumbnail file; the record is updated only if one exists.
        String path = pages.remove(index);
        new File(path).delete();
        new File(thumbOf(path)).delete();
        if (updateRecord(false) != null) persist();
    }

    /**
     * Hands the page file to the view outside the lock; a bad index provides nothing.
     */
    void imageData(CustomPhotoView view, int index) {
        File file;
        synchronized (this) {
            if (index < 0 || index >= pages.size()) return;
            file = new File(pages.get(index));
        }
        view.provideImageData(file);
    }

    void imageDataHistory(CustomPhotoView view, String uniqueId, int index) {
        String path;
        synchronized (this) {
            JSONObject record = find(uniqueId);
            JSONArray recordPages = record == null ? null : record.optJSONArray("pages");
            // optString gives an empty path for an index past the record's pages, and nothing is
            // provided then.
            path = recordPages == null ? "" : recordPages.optString(index);
        }
        if (!path.isEmpty()) view.provideImageData(new File(path));
    }

    public synchronized void finishCaptureSession(UploadStatus status) {
        // A record is created unless the status is INPROGRESS with no pages, so finishing an empty
        // in-progress capture leaves no record.
        JSONObject record = updateRecord(status != UploadStatus.INPROGRESS || !pages.isEmpty());
        if (record != null) {
            put(record, "status", status.name());
            put(record, "datetime", now());
            // Newest first: a capture finished now goes above older ones (e.g. after restoreHistory).
            history.remove(record);
            history.add(0, record);
        }
        resetCapture();
        persist();
    }

    public synchronized void refreshCaptureSessionHistory() {
        if (updateRecord(false) != null) persist();
    }

    public synchronized String checkLostSession() {
        // When the current id has no record, the id last written to session.json is looked up and,
        // if still INPROGRESS, loaded as the current capture. The result is that record's
        // "currentPage", or null.
        JSONObject record = find(captureId);
        if (record == null && userDir != null) {
            try {
                JSONObject lost = find(new JSONObject(readFile(new File(userDir, "session.json"))).getString("uniqueId"));
                if (lost != null && UploadStatus.INPROGRESS.name().equals(lost.optString("status"))) {
                    loadCapture(lost);
                    record = lost;
                }
            } catch (IOException | JSONException e) {
                // nothing was lost
            }
        }
        return record == null || record.isNull("currentPage") ? null : record.optString("currentPage");
    }

    private int limit(String key) {
        // Returns 0 when there is no configuration, no "LimitSize" object or no such key.
        JSONObject limit = configuration == null ? null : configuration.optJSONObject("LimitSize");
        return limit == null ? 0 : limit.optInt(key);
    }

    /**
     * Both sides must be positive; a missing dimension turns limiting off.
     */
    public synchronized boolean shouldLimitSize() { return getLimitSizeWidth() > 0 && getLimitSizeHeight() > 0; }

    public synchronized int getLimitSizeWidth() { return limit("Width"); }

    public synchronized int getLimitSizeHeight() { return limit("Height"); }

    // Writes the current capture into its history record (created when asked); null when there is none.
    private JSONObject updateRecord(boolean create) {
        JSONObject record = find(captureId);
        if (record == null) {
            if (!create) return null;
            record = new JSONObject();
            put(record, "uniqueId", captureId);
            put(record, "status", UploadStatus.INPROGRESS.name());
            put(record, "datetime", now());
            // New records go to the front, keeping history newest first.
            history.add(0, record);
        }
        // Every call rewrites the record's capture fields from memory; status, datetime and any
        // other keys are left as they are.
        JSONArray recordPages = new JSONArray(), thumbnails = new JSONArray();
        for (String page : pages) {
            recordPages.put(page);
            thumbnails.put(thumbOf(page));
        }
        put(record, "pages", recordPages);
        put(record, "thumbnails", thumbnails);
        // Values are stored as JSON text rather than an object; loadCapture, validateHistory and
        // upload parse it back.
        put(record, "fieldValues", new JSONObject(values).toString());
        put(record, "hidden", new JSONArray(hidden));
        // The definitions are kept with the record, so it can be shown and restored with the
        // fields it was captured with.
        put(record, "fields", fieldDefs);
        put(record, "documentType", documentType == null ? "" : documentType.optString("Name"));
        put(record, "documentTypeDisplayName", documentType == null ? "" : documentType.optString("DisplayName"));
        put(record, "customData", customData);
        return record;
    }

    // Makes a history record the current capture.
    private void loadCapture(JSONObject record) {
        // Starts from a reset, so nothing from the previous capture carries in.
        resetCapture();
        // Taking the record's id makes later updateRecord calls write back to this same record.
        captureId = record.optString("uniqueId");
        customData = record.isNull("customData") ? null : record.optString("customData");
        pages.addAll(strings(record.optJSONArray("pages")));
        hidden.addAll(strings(record.optJSONArray("hidden")));
        try {
            values.putAll(jsonToHashMap(new JSONObject(record.optString("fieldValues", "{}"))));
        } catch (JSONException e) {
            // no values
        }
        JSONArray types = types();
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.optJSONObject(i);
            // Matched by name; when nothing matches, the previously selected type stays.
            if (type != null && type.optString("Name").equals(record.optString("documentType"))) documentType = type;
        }
        JSONArray defs = record.optJSONArray("fields");
        // Stored definitions win over the type's, so server-sent fields survive a restore.
        fieldDefs = defs != null ? defs : fields(documentType);
    }

    // Field edits are saved off the main thread, at most one pending save at a time.
    private void saveLater() {
        synchronized (this) {
            if (savePending) return;
            // Calls made while a save is queued only change memory; the queued task saves them
            // all.
            savePending = true;
        }
        worker.execute(new Runnable() {
            public void run() {
                synchronized (ClientConnector.this) {
                    // Cleared inside the lock before saving, so an edit arriving after this point
                    // schedules a new save and no change is lost.
                    savePending = false;
                    if (updateRecord(false) != null) persist();
                }
            }
        });
    }

    //////////////////////////////////////////
    // History
    //////////////////////////////////////////

    private JSONObject find(String uniqueId) {
        // Linear scan by "uniqueId"; a null id finds nothing.
        if (uniqueId == null) return null;
        for (JSONObject record : history) {
            if (uniqueId.equals(record.optString("uniqueId"))) return record;
        }
        return null;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    private static JSONObject copy(JSONObject record) {
        try {
            // Round-trips through text to make a deep copy, so callers cannot change live records.
            return record == null ? null : new JSONObject(record.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized JSONArray historyEntries() {
        JSONArray entries = new JSONArray();
        for (JSONObject record : history) entries.put(copy(record));
        return entries;
    }

    public synchronized JSONObject getHistoryInfo(String uniqueId) { return copy(find(uniqueId)); }

    public synchronized JSONObject getHistoryInfo(int index) {
        return index >= 0 && index < history.size() ? copy(history.get(index)) : null;
    }

    public synchronized JSONArray getHistoryFieldDefinitions(String uniqueId) {
        JSONObject record = find(uniqueId);
        JSONArray defs = record == null ? null : record.optJSONArray("fields");
        if (defs == null) return new JSONArray();
        try {
            // Uses the hidden names stored with the record, not the current capture's, and copies
            // the result the same way.
            return new JSONArray(visible(defs, new HashSet<>(strings(record.optJSONArray("hidden")))).toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public synchronized String getHistoryInfoSize(String uniqueId) {
        long size = 0;
        // Sums page and thumbnail file sizes; a missing file counts as 0 bytes, and an unknown id
        // gives 0.
        for (File file : files(find(uniqueId))) size += file.length();
        return Formatter.formatShortFileSize(context, size);
    }

    private static List<File> files(JSONObject record) {
        List<File> files = new ArrayList<>();
        for (String key : new String[]{"pages", "thumbnails"}) {
            for (String path : strings(record == null ? null : record.optJSONArray(key))) files.add(new File(path));
        }
        return files;
    }

    public synchronized JSONObject getUploadedInfo(String uniqueId) { return copy(find(uniqueId)); }

    public void setHistoryDataField(String uniqueId, String key, String value) {
        synchronized (this) {
            JSONObject record = find(uniqueId);
            if (record == null) return;
            // A null value removes the key; an unknown id changes nothing.
            if (value == null) record.remove(key);
            else put(record, key, value);
            persist();
        }
        // Only changes to "unread" affect the count the unread callback gets.
        if ("unread".equals(key)) notifyUnread();
    }

    public void removeHistoryDataField(String uniqueId, String key) { setHistoryDataField(uniqueId, key, null); }

    /**
     * Returns a string resource id naming why the record cannot go (it is uploading, or it is the
     * live capture), or null once removed.
     */
    public Integer removeHistory(final String uniqueId) {
        JSONObject record;
        synchronized (this) {
            record = find(uniqueId);
            if (record != null) {
                if (uploads.containsKey(uniqueId) || UploadStatus.UPLOADING.name().equals(record.optString("status")))
                    return R.string.error_remove_uploading;
                if (uniqueId.equals(captureId)) return R.string.error_remove_in_progress;
                history.remove(record);
                persist();
            }
        }
        // Files are deleted outside the lock, and a folder left empty, such as the capture's pages
        // folder, is removed too. An unknown id has no files but still posts a removal and a fresh
        // count.
        for (File file : files(record)) {
            file.delete();
            File dir = file.getParentFile();
            String[] left = dir == null ? null : dir.list();
            if (left != null && left.length == 0) dir.delete();
        }
        removed(uniqueId);
        notifyUnread();
        return null;
    }

    public synchronized void restoreHistory(String uniqueId) {
        JSONObject record = find(uniqueId);
        if (record == null) return;
        // The current capture is written back first, but only if it already has a record.
        updateRecord(false);
        loadCapture(record);
        // Loaded again for editing: the record returns to INPROGRESS and loses its edit and
        // failure marks.
        put(record, "status", UploadStatus.INPROGRESS.name());
        record.remove("edit");
        record.remove("failed");
        persist();
    }

    //////////////////////////////////////////
    // Upload
    //////////////////////////////////////////

    public void upload(JSONObject historyInfo) throws JSONException {
        // Only the passed object's "uniqueId" is used; pages and metadata are read from the live
        // record.
        if (historyInfo == null) throw new JSONException("No history record to upload");
        final String id = historyInfo.getString("uniqueId");
        final List<File> files = new ArrayList<>();
        final JSONObject metadata = new JSONObject();
        final Upload upload = new Upload();
        synchronized (this) {
            JSONObject record = find(id);
            if (record == null) throw new JSONException("Unknown history record " + id);
            JSONArray paths = record.getJSONArray("pages");
            for (int i = 0; i < paths.length(); i++) files.add(new File(paths.getString(i)));
            metadata.put("uniqueId", id).put("documentType", record.getString("documentType"))
                    .put("values", new JSONObject(record.getString("fieldValues")))
                    .put("customData", record.isNull("customData") ? "" : record.getString("customData"))
                    .put("pageCount", files.size());
            // Already running: returns without a callback and leaves the running upload alone.
            if (uploads.containsKey(id)) return;
            uploads.put(id, upload);
            // Marked and saved before the worker starts, so checkLostUploads can later find an
            // upload cut off with the process.
            record.put("status", UploadStatus.UPLOADING.name());
            record.remove("failed");
            persist();
        }
        statusChanged(id, false, null);
        worker.execute(new Runnable() {
            public void run() { runUpload(id, metadata, files, upload); }
        });
    }

    private void runUpload(final String id, JSONObject metadata, List<File> files, final Upload upload) {
        Throwable error = null;
        try {
            // The order is metadata, then each page under its index, then finish. The upload's
            // connection field tracks each request so cancelUpload can disconnect it.
            call("POST", "upload", metadata, upload);
            if (!upload.cancelled) main.post(new Runnable() {
                public void run() {
                    for (UploadListCallback cb : uploadCallbacks) cb.uploadMetadataFinished(id);
                }
            });
            long total = 0, sent = 0;
            // Progress spans all pages. Example: pages of 1 MB and 3 MB, with 1.5 MB of the second
            // sent, give 2.5 of 4 MB, which is 62%.
            for (File file : files) total += file.length();
            for (int i = 0; i < files.size() && !upload.cancelled; i++) {
                HttpURLConnection connection = open("POST", "upload/page?uniqueId=" + URLEncoder.encode(id, "UTF-8") + "&index=" + i);
                upload.connection = connection;
                // Final copies for the anonymous listener, which adds this page's bytes written to
                // the bytes of earlier pages.
                final long before = sent, all = total;
                send(connection, "image/jpeg", new FileInputStream(files.get(i)), files.get(i).length(), new OutputStreamProgress.UpdateProgress() {
                    public void updateProgress(long bytesWritten) { progress(id, upload, before + bytesWritten, all); }
                });
                sent += files.get(i).length();
            }
            if (!upload.cancelled) call("POST", "upload/finish", new JSONObject().put("uniqueId", id), upload);
        } catch (IOException | JSONException e) {
            error = e;
        }
        synchronized (this) {
            // A cancelled upload was already removed by cancelUpload, so its record and listeners
            // are left untouched.
            if (upload.cancelled) return;
            uploads.remove(id);
            JSONObject record = find(id);
            if (record != null) {
                put(record, "status", (error == null ? UploadStatus.UPLOADED : UploadStatus.FAILED).name());
                // The failure text is the exception's message, or its toString when it has none.
                if (error != null) put(record, "failed", error.getMessage() == null ? error.toString() : error.getMessage());
                persist();
            }
        }
        statusChanged(id, error == null, error);
    }

    private void progress(final String id, Upload upload, final long current, final long total) {
        // A zero total counts as complete, and long arithmetic keeps current·100 from overflowing.
        // Posting only when the whole percent changes limits posts to about one hundred per
        // upload.
        final int percent = total <= 0 ? 100 : (int) (current * 100 / total);
        if (upload.cancelled || percent == upload.percent) return;
        upload.percent = percent;
        main.post(new Runnable() {
            public void run() {
                for (UploadListCallback cb : uploadCallbacks) cb.uploadProgress(id, percent, current, total);
            }
        });
    }

    private void statusChanged(final String id, final boolean processed, final Throwable error) {
        main.post(new Runnable() {
            public void run() {
                for (UploadListCallback cb : uploadCallbacks) cb.uploadStatusChanged(id, processed, error);
            }
        });
    }

    public void cancelUpload(String uniqueId) {
        final Upload upload;
        synchronized (this) {
            upload = uploads.remove(uniqueId);
            if (upload == null) return;
            // Removed and flagged under the lock, so runUpload sees the flag when it finishes and
            // leaves the record alone.
            upload.cancelled = true;
        }
        worker.execute(new Runnable() {
            public void run() {
                // Disconnecting the request in flight ends it early instead of waiting for its
                // timeouts.
                HttpURLConnection connection = upload.connection;
                if (connection != null) connection.disconnect();
            }
        });
    }

    // Hands interrupted and queued uploads to the app's UploadService when the network allows it.
    public void checkLostUploads(Context context, boolean wifiOnly) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Allowed when connected, unless only Wi-Fi is allowed and the active network is mobile.
        boolean allowed = info != null && info.isConnected() && !(wifiOnly && info.getType() == ConnectivityManager.TYPE_MOBILE);
        List<String> resume = new ArrayList<>();
        boolean changed = false;
        synchronized (this) {
            for (JSONObject record : history) {
                String status = record.optString("status");
                if (uploads.containsKey(record.optString("uniqueId"))) continue;
                // UPLOADING with no running upload means it was interrupted. With network, those
                // and the WAITING and WIFIPENDING ones are handed on; without network, only
                // interrupted ones change, to RETRY.
                boolean lost = UploadStatus.UPLOADING.name().equals(status);
                if (allowed && (lost || UploadStatus.WAITING.name().equals(status) || UploadStatus.WIFIPENDING.name().equals(status)))
                    resume.add(record.toString());
                else if (lost) {
                    put(record, "status", UploadStatus.RETRY.name());
                    changed = true;
                }
            }
            if (changed) persist();
        }
        // Each record goes as JSON text in "uploadObject" to the service named by class, started
        // after the lock is released.
        for (String record : resume) {
            context.startService(new Intent().setClassName(context, "com.galrifen.mobilecapture2.services.UploadService")
                    .putExtra("uploadObject", record));
        }
    }

    public void addUploadListCallback(UploadListCallback cb) { uploadCallbacks.add(cb); }

    public void removeUploadListCallback(UploadListCallback cb) { uploadCallbacks.remove(cb); }

    //////////////////////////////////////////
    // Notifications
    //////////////////////////////////////////

    public void fetchNotificationMessages() {
        worker.execute(new Runnable() {
            public void run() {
                int count = 0;
                Throwable error = null;
                try {
                    JSONArray messages = call("GET", "messages", null, null).getJSONArray("messages");
                    synchronized (ClientConnector.this) {
                        // Ids stored once stay known, so messages removed here are not fetched again.
                        Set<String> known = new HashSet<>();
                        File knownFile = new File(storage(), "messages.json");
                        try {
                            // Known ids come from messages.json plus every record's
                            // messageUniqueId.
                            JSONArray ids = new JSONArray(readFile(knownFile));
                            for (int i = 0; i < ids.length(); i++) known.add(ids.getString(i));
                        } catch (IOException | JSONException e) {
                            // none yet
                        }
                        for (JSONObject record : history) {
                            if (!record.isNull("messageUniqueId")) known.add(record.optString("messageUniqueId"));
                        }
                        List<JSONObject> fresh = new ArrayList<>();
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.getJSONObject(i);
                            String messageId = message.getString("messageUniqueId");
                            // add returns false for an id already known, which also drops
                            // duplicates within one answer.
                            if (!known.add(messageId)) continue;
                            JSONObject record = new JSONObject().put("uniqueId", newId()).put("notification", true)
                                    .put("title", message.optString("title")).put("description", message.optString("description"))
                                    .put("datetime", message.optString("datetime", now())).put("messageUniqueId", messageId)
                                    .put("baseUniqueId", message.isNull("documentUniqueId") ? null : message.getString("documentUniqueId"))
                                    .put("type", message.optString("type"));
                            // The "unread" key is present only on unread messages;
                            // getActiveNotificationsCount counts its presence.
                            if (!message.optBoolean("read")) record.put("unread", true);
                            fresh.add(record);
                        }
                        // New messages go to the front, in the server's order.
                        history.addAll(0, fresh);
                        count = fresh.size();
                        // Nothing is written when no message is new.
                        if (count > 0) {
                            persist();
                            writeFile(knownFile, new JSONArray(known).toString());
                        }
                    }
                } catch (IOException | JSONException e) {
                    error = e;
                }
                final int fetched = count;
                final Throwable fetchError = error;
                main.post(new Runnable() {
                    public void run() {
                        NotificationsCallback cb = notificationsCallback;
                        if (cb != null) cb.notificationsFetched(fetched, fetchError);
                    }
                });
                // Runs on the worker after the fetch, whether or not it failed.
                notifyUnread();
            }
        });
    }

    public synchronized int getActiveNotificationsCount() {
        int count = 0;
        for (JSONObject record : history) {
            // The key's presence is what counts, whatever its value.
            if (record.has("unread")) count++;
        }
        return count;
    }

    public void markMessageRead(String uniqueId) {
        final String messageId;
        synchronized (this) {
            JSONObject record = find(uniqueId);
            messageId = record == null || record.isNull("messageUniqueId") ? null : record.optString("messageUniqueId");
            // Nothing is sent for a record without a message id, without an active session, or
            // when the id was already sent.
            if (messageId == null || !active || !readSent.add(messageId)) return;
        }
        worker.execute(new Runnable() {
            public void run() {
                try {
                    call("POST", "messages/read", new JSONObject().put("messageUniqueId", messageId), null);
                } catch (IOException | JSONException e) {
                    synchronized (ClientConnector.this) {
                        // A failed send forgets the id so a later call tries again; success keeps
                        // it, so the server is told only once.
                        readSent.remove(messageId);
                    }
                }
            }
        });
    }

    public void removeResendNotifications(String documentUniqueId) {
        List<String> removedIds = new ArrayList<>();
        synchronized (this) {
            for (Iterator<JSONObject> it = history.iterator(); it.hasNext(); ) {
                JSONObject record = it.next();
                // Removes notifications of type "Resend" (in any case) about the given document; a
                // null id removes nothing.
                if (documentUniqueId != null && !record.isNull("baseUniqueId") && documentUniqueId.equals(record.optString("baseUniqueId"))
                        && "Resend".equalsIgnoreCase(record.optString("type"))) {
                    it.remove();
                    removedIds.add(record.optString("uniqueId"));
                }
            }
            if (!removedIds.isEmpty()) persist();
        }
        // Listeners hear of each removal after the lock is released.
        for (String id : removedIds) removed(id);
        notifyUnread();
    }

    private void removed(final String uniqueId) {
        main.post(new Runnable() {
            public void run() {
                NotificationsCallback cb = notificationsCallback;
                if (cb != null) cb.notificationRemoved(uniqueId);
            }
        });
    }

    private void notifyUnread() {
        final NotificationsUnreadCallback cb = unreadCallback;
        if (cb == null) return;
        // Counted on the calling thread and then posted, so the listener gets the count as of this
        // call.
        final int count = getActiveNotificationsCount();
        main.post(new Runnable() {
            public void run() { cb.onCountChanged(count); }
        });
    }

    public void setNotificationsCallback(NotificationsCallback cb) { notificationsCallback = cb; }

    public void removeNotificationsCallback() { notificationsCallback = null; }

    public void setNotificationsUnreadCallback(NotificationsUnreadCallback cb) { unreadCallback = cb; }

    public NotificationsUnreadCallback getNotificationsUnreadCallback() { return unreadCallback; }

    public void removeNotificationsUnreadCallback() { unreadCallback = null; }

    //////////////////////////////////////////
    // HTTP and files
    //////////////////////////////////////////

    private HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // Allows 15 s to connect and 60 s per read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        synchronized (this) {
            // The header is sent whenever an id is set, whether or not the session is active.
            if (sessionId != null) connection.setRequestProperty("X-Session-Id", sessionId);
        }
        return connection;
    }

    private JSONObject call(String method, String path, JSONObject json, Upload upload) throws IOException, JSONException {
        HttpURLConnection connection = open(method, path);
        // Registers the request with the upload, so cancelUpload can disconnect the metadata and
        // finish calls too.
        if (upload != null) upload.connection = connection;
        byte[] body = json == null ? null : json.toString().getBytes("UTF-8");
        // With no JSON, the request is sent without a body.
        return send(connection, JSON_TYPE, body == null ? null : new ByteArrayInputStream(body), body == null ? 0 : body.length, null);
    }

    private JSONObject send(HttpURLConnection connection, String type, InputStream body, long length,
                            OutputStreamProgress.UpdateProgress progress) throws IOException, JSONException {
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                // Page bodies stream so progress is real; small JSON bodies stay buffered.
                if (progress != null) connection.setFixedLengthStreamingMode(length);
                OutputStream out = connection.getOutputStream();
                if (progress != null) out = new OutputStreamProgress(out, progress);
                try {
                    copyStream(body, out);
                } finally {
                    out.close();
                }
            }
            int code;
            try {
                code = connection.getResponseCode();
            } catch (HttpRetryException e) {
                // In streaming mode a response that would need a retry, such as an authentication
                // challenge, throws instead; the code is taken from the exception.
                code = e.responseCode();
            }
            // Error bodies come from the error stream, which may be null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                copyStream(in, text);
                in.close();
            }
            String answer = text.toString("UTF-8").trim();
            if (code >= 400) {
                JSONObject error;
                try {
                    error = new JSONObject(answer);
                } catch (JSONException e) {
                    error = new JSONObject();
                }
                // Any 401, on any request, ends the session locally.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) synchronized (this) {
                    active = false;
                }
                throw new HttpError(code, error);
            }
            // An empty body becomes an empty object.
            return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
        } finally {
            // The body stream is closed and the connection released on every path, success or
            // error.
            if (body != null) body.close();
            connection.disconnect();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /**
     * Falls back to users/_ when no user is set, matching setCachePaths for a null or empty key.
     */
    private File storage() { return userDir != null ? userDir : new File(context.getFilesDir(), "users/_"); }

    private void persist() {
        if (userDir == null) return;
        // Rewrites the whole history each time.
        writeFile(new File(userDir, "history.json"), new JSONArray(history).toString());
        File session = new File(userDir, "session.json");
        // session.json names the live capture only while it has a record; checkLostSession reads
        // it after a restart.
        if (find(captureId) != null) writeFile(session, "{\"uniqueId\":" + JSONObject.quote(captureId) + "}");
        else session.delete();
    }

    private static String readFile(File file) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            copyStream(in, text);
        } finally {
            in.close();
        }
        return text.toString("UTF-8");
    }

    // Written to a temporary file first so a crash never leaves half a file.
    private static void writeFile(File file, String text) {
        File temp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Failures are only printed; callers are not told.
            if (!temp.renameTo(file)) throw new IOException("Cannot write " + file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void put(JSONObject record, String key, Object value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            // keys are never null here
        }
    }

    private static String newId() { return UUID.randomUUID().toString(); }

    /**
     * Twelve digits to the minute, written with the US locale so that the text sorts in time
     * order.
     */
    private static String now() { return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date()); }
}

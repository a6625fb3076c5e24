/*
 * Holds one notification's id, title, description, time and an optional thumbnail bitmap. Only the
 * description and the thumbnail can change after construction. Upload progress reaches the model
 * through a public callback field that other code assigns.
 */
package com.galrifen.mobilecapture2.models;

import android.graphics.Bitmap;

public class NotificationModel {
    private String uniqueId;
    private String title;
    private String description;
    private String time;

    /**
     * Public, with no accessor; null until assigned.
     */
    public UploadProgressCallback uploadProgressCallback;

    /**
     * Null until setThumb is called.
     */
    private Bitmap thumb;

    public NotificationModel(String uniqueId, String title, String description, String time) {
        this.uniqueId = uniqueId;
        this.title = title;
        this.description = description;
        this.time = time;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    /**
     * Upload progress as a percentage plus raw byte counts, and a status change that reports
     * either completion or an error.
     */
    public interface UploadProgressCallback {
        void uploadProgress(int percentage, long bytesWritten, long totalBytes);
        void uploadChanged(boolean processed, Throwable error);
    }
}

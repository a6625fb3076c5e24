/*
 * Plain holder for one settings row: an icon resource id, its text, and a Type saying which
 * setting the row stands for. Only the text can change after construction.
 */
package com.galrifen.mobilecapture2.models;

public class SettingsModel {

    public enum Type { WIFI, DOCTYPES, LOGOUT }

    private int icon;
    private String text;
    private Type type;

    public SettingsModel(int icon, String text, Type type) {
        this.icon = icon;
        this.text = text;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Type getType() {
        return type;
    }
}

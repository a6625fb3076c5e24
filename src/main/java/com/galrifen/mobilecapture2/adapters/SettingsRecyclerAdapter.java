/*
 * Binds a list of settings entries to rows, each with an icon and a text. The list is held by
 * reference: updateWifiText edits its first entry in place and rebinds that row. The document-type
 * row adds the current document type name, read from the client connector on every bind, so
 * rebinding that row picks up a changed type. getItemType lets callers work from a row's type
 * instead of its position.
 */
package com.galrifen.mobilecapture2.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrifen.mobilecapture2.CaptureActivity;
import com.galrifen.mobilecapture2.R;
import com.galrifen.mobilecapture2.models.SettingsModel;

import java.util.List;

import org.json.JSONException;

public class SettingsRecyclerAdapter extends RecyclerView.Adapter<SettingsRecyclerAdapter.ViewHolder> {

    /**
     * The same list the caller passed in; edits made to it show only after a notify call.
     */
    private List<SettingsModel> items;
    private CaptureActivity captureActivity;

    public SettingsRecyclerAdapter(List<SettingsModel> items, CaptureActivity captureActivity) {
        this.items = items;
        this.captureActivity = captureActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_settings, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.icon.setImageResource(items.get(position).getIcon());

        // The document-type row appends the document type's "DisplayName". On JSONException the
        // name stays empty and the text ends with a trailing space.
        if (items.get(position).getType() != SettingsModel.Type.DOCTYPES) {
            holder.textView.setText(items.get(position).getText());
        } else {
            String documentTypeName = "";
            try {
                // Read at bind time from the connector, not stored in the model.
                documentTypeName = captureActivity.getApp().getClientConnector().getDocumentType().getString("DisplayName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.textView.setText(items.get(position).getText() + " " + documentTypeName);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps a position to its settings type, so click handling can go by type rather than by index.
     */
    public SettingsModel.Type getItemType(int position) {
        return items.get(position).getType();
    }

    /**
     * Assumes the WiFi entry is at index 0; with an empty list get(0) throws
     * IndexOutOfBoundsException.
     */
    public void updateWifiText(String wifiText) {
        items.get(0).setText(wifiText);
        notifyItemChanged(0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            textView = itemView.findViewById(R.id.text);
        }
    }
}

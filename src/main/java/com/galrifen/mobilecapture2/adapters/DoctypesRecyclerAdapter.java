/*
 * Turns a JSON array of objects into a list of strings, read from one key of each element in array
 * order, and shows each string in a single-text row. The strings are copied once at construction,
 * so later changes to the array are not shown. getItemCount and onBindViewHolder both read that
 * copied list.
 */
package com.galrifen.mobilecapture2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrifen.mobilecapture2.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per document type, in array order, showing its "DisplayName" (or, for a subclass, the
 * given key of each element).
 */
public class DoctypesRecyclerAdapter extends RecyclerView.Adapter<DoctypesRecyclerAdapter.ViewHolder> {

    private List<String> names = new ArrayList<>();

    /**
     * The context is not used; the rows show each type's "DisplayName".
     */
    public DoctypesRecyclerAdapter(JSONArray doctypes, Context context) {
        this(doctypes, "DisplayName");
    }

    DoctypesRecyclerAdapter(JSONArray items, String key) {
        for (int i = 0; i < items.length(); i++) {
            // An element without the key gets optString's default and shows as an empty row.
            names.add(items.optJSONObject(i).optString(key));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_text, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(names.get(position));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }
    }
}

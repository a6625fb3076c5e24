package com.galrifen.mobilecapture2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrifen.mobilecapture2.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per lookup value, in array order, showing its "Value".
 */
public class LookupRecyclerAdapter extends RecyclerView.Adapter<LookupRecyclerAdapter.ViewHolder> {

    private JSONArray lookupValues;

    public LookupRecyclerAdapter(JSONArray lookupValues, Context context) {
        this.lookupValues = lookupValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_text, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject item = lookupValues.optJSONObject(position);
        holder.textView.setText(item == null ? "" : item.optString("Value"));
    }

    @Override
    public int getItemCount() {
        return lookupValues.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }
    }
}

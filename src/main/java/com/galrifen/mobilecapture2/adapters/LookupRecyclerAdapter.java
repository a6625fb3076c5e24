package com.galrifen.mobilecapture2.adapters;

import android.content.Context;

import org.json.JSONArray;

/**
 * One row per lookup value, in array order, showing its "Value".
 */
public class LookupRecyclerAdapter extends DoctypesRecyclerAdapter {

    public LookupRecyclerAdapter(JSONArray lookupValues, Context context) {
        super(lookupValues, "Value");
    }
}

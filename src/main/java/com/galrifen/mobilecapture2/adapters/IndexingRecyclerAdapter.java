/*
 * Shows a JSON array of field definitions as a form in a RecyclerView, with one row per
 * definition. getItemViewType picks one of eight row kinds from the ClientConnector's type checks,
 * and onCreateViewHolder inflates one of three layouts to match. Each bind reads the field's
 * current value from a supplied value map, or live from the connector when no map is given. It
 * falls back to the definition's DefaultValue and, for most kinds, writes that default back to the
 * connector. Edits go to cc.setFieldValue keyed by the field's Name. A new bool, date, datetime,
 * lookup or barcode value also asks the connector to refresh from the server, and on success the
 * adapter reloads the definitions and rebinds every row.
 */
package com.galrifen.mobilecapture2.adapters;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galrifen.mobilecapture2.CaptureActivity;
import com.galrifen.mobilecapture2.IndexingFragment;
import com.galrifen.mobilecapture2.R;
import com.galrifen.mobilecapture2.util.DecimalNumberTextWatcher;
import com.galrifen.mobilecapture2.util.DividerItemDecoration;
import com.galrifen.mobilecapture2.util.RecyclerItemClickListener;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All rows share the adapter's state: fieldDefinitions and fieldNames are replaced together by
 * setFieldDefinitions after a successful server refresh, and notifyDataSetChanged then rebinds
 * every row against the new array. Row listeners look up the field name through
 * holder.getLayoutPosition() at the moment they fire, so they follow the holder's current position
 * rather than the one it had when the listener was created.
 */
public class IndexingRecyclerAdapter extends RecyclerView.Adapter<IndexingRecyclerAdapter.ViewHolder> {

    /**
     * Its length is the item count and each index is a row position. Entries are read for Name,
     * DisplayName, DefaultValue and MaximumLength, and for lookups also LookupValues.
     */
    private JSONArray fieldDefinitions;

    /**
     * Holds the views of all three row layouts. findViewById returns null for ids the inflated
     * layout lacks, so only the fields of the row's own layout are set, and each bind branch
     * touches only those.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set for text, number and amount rows, which share item_indexing_text; the wrapper
         * carries the hint and the input carries value, filters and error.
         */
        public TextInputLayout textInputWrapper;
        public TextInputEditText textInput;

        /**
         * Set for bool rows from item_indexing_bool; the label also serves as the tap target that
         * toggles the switch.
         */
        public TextView boolText;
        public SwitchCompat boolSwitch;
        /** The label's colours as inflated, which a bind without an error restores. */
        public ColorStateList boolTextColors;

        /**
         * Set for date, datetime, lookup and barcode rows from item_indexing_namevalue; text shows
         * the value and, when editable, opens the matching picker on a tap.
         */
        public TextInputLayout textWrapper;
        public TextInputEditText text;
        public ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);

            textInputWrapper = itemView.findViewById(R.id.textinputWrapper);
            textInput = itemView.findViewById(R.id.textinput);

            boolText = itemView.findViewById(R.id.boolname);
            boolSwitch = itemView.findViewById(R.id.boolswitch);
            // The null guard lets construction succeed for layouts that have no boolname view.
            boolTextColors = boolText != null ? boolText.getTextColors() : null;

            textWrapper = itemView.findViewById(R.id.textWrapper);
            text = itemView.findViewById(R.id.text);
            image = itemView.findViewById(R.id.image);

        }
    }

    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder; they must stay distinct, and TYPE_TEXT is also the fallback type.
     */
    public final int TYPE_TEXT = 0;
    public final int TYPE_NUMBER = 1;
    public final int TYPE_AMOUNT = 2;
    public final int TYPE_BOOL = 3;
    public final int TYPE_DATE = 4;
    public final int TYPE_DATETIME = 5;
    public final int TYPE_LOOKUP = 6;
    public final int TYPE_BARCODE = 7;

    private CaptureActivity captureActivity;
    private IndexingFragment indexingFragment;
    /**
     * Maps row position to the definition's Name, the key for every connector read and write in
     * this adapter.
     */
    private HashMap<Integer, String> fieldNames = new HashMap<Integer, String>();
    /**
     * Optional snapshot of values keyed by field Name. The constructor replaces this empty map
     * with its argument, and when that argument is null each bind reads values live from the
     * connector instead.
     */
    private HashMap<String, String> fieldValues = new HashMap<String, String>();
    /**
     * Keyed by the EditText instance, which a holder keeps across binds, so the entry for an input
     * always names the watcher most recently added to it.
     */
    private HashMap<EditText, TextWatcher> textWatcherDict = new HashMap<EditText, TextWatcher>();
    /**
     * The application's connector, fetched once in the constructor: it classifies fields, reports
     * required, read-only and password flags, holds current values and error messages, and runs
     * server refreshes.
     */
    private ClientConnector cc;

    /**
     * setFieldDefinitions runs first so fieldNames is filled before any bind. The activity
     * supplies the connector and the context for colours and dialogs. The fragment drives the
     * loading indicator, and passing null makes every row view-only.
     */
    public IndexingRecyclerAdapter(JSONArray fieldDefinitions, CaptureActivity activity, IndexingFragment indexingFragment, HashMap<String, String> fieldValues) {
        setFieldDefinitions(fieldDefinitions);
        captureActivity = activity;
        cc = activity.getApp().getClientConnector();
        this.indexingFragment = indexingFragment;
        this.fieldValues = fieldValues;
    }

    /**
     * Stores the array and fills fieldNames index by index. A definition whose Name cannot be read
     * is logged and skipped, so fieldNames gets no entry for that position and lookups for it
     * return null; put overwrites any earlier entry at the same index.
     */
    private void setFieldDefinitions(JSONArray fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
        for(int i = 0; i < fieldDefinitions.length(); i++) {
            try {
                String fieldName = fieldDefinitions.getJSONObject(i).getString("Name");
                fieldNames.put(i, fieldName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IndexingRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Text, number and amount share one layout, bool has its own, and the four picker-style
        // types share the name/value layout. getItemViewType returns only these eight codes, so
        // one branch matches.
        View v = null;

        if(viewType == TYPE_TEXT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indexing_text, parent, false);
        } else if(viewType == TYPE_NUMBER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indexing_text, parent, false);
        } else if(viewType == TYPE_AMOUNT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indexing_text, parent, false);
        } else if(viewType == TYPE_BOOL) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indexing_bool, parent, false);
        } else if(viewType == TYPE_DATE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indexing_namevalue, parent, false);
        } else if(viewType == TYPE_DATETIME) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indexing_namevalue, parent, false);
        } else if(viewType == TYPE_LOOKUP) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indexing_namevalue, parent, false);
        } else if(viewType == TYPE_BARCODE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indexing_namevalue, parent, false);
        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Fills one row. Common values come first: display name, current value, default, the password
     * and read-only flags, and any error message. The branch for the row's view type then sets
     * hint, value, input rules, enabled state, listeners and error. A JSONException anywhere is
     * logged and ends the bind, leaving the views not yet reached as they were.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try{

            // getLayoutPosition is used instead of the position argument, and the same call keys
            // every fieldNames lookup below, so the definition, name and value in this bind all
            // refer to one row.
            final JSONObject jsonObject = fieldDefinitions.getJSONObject(holder.getLayoutPosition());

            // DisplayName is required: getString throws when it is missing, and the catch at the
            // end ends the bind before any view is touched.
            final String displayName = jsonObject.getString("DisplayName");
            String valueText = null;

            // With no snapshot map the value comes from the connector. With a map, the literal
            // string "null" stored there is treated as no value, as is a missing key, for which
            // get returns null.
            if(fieldValues == null) {
                valueText = cc.getFieldValue(fieldNames.get(holder.getLayoutPosition()));
            } else {
                if("null".equals(fieldValues.get(fieldNames.get(holder.getLayoutPosition())))) {
                    valueText = null;
                } else {
                    valueText = fieldValues.get(fieldNames.get(holder.getLayoutPosition()));
                }
            }

            // getString throws when the key is absent, so every definition needs a DefaultValue
            // key; the branches below treat a default equal to "null" in any case, or an empty
            // one, as no default.
            String defaultValue = jsonObject.getString("DefaultValue");

            // Read-only disables editing in every branch, while the password flag is used only by
            // the text, number and amount branches.
            boolean isPassword = cc.isPassword(jsonObject);
            boolean isReadOnly = cc.isReadOnly(jsonObject);

            // Looked up by field Name; a null, empty or "null" message counts as no error, and
            // each branch then clears any error left on the view by an earlier bind.
            String errorMessage = cc.getErrorMessage(fieldNames.get(holder.getLayoutPosition()));

            if(holder.getItemViewType() == TYPE_TEXT) {

                // Required fields get " *" appended, e.g. a DisplayName of Invoice becomes the
                // hint "Invoice *".
                if(cc.isRequired(jsonObject)) {
                    holder.textInputWrapper.setHint(displayName + " *");
                } else {
                    holder.textInputWrapper.setHint(displayName);
                }

                // The limit comes from MaximumLength when present and non-null, else 999
                // characters. setFilters replaces the whole filter array, so a reused input does
                // not keep another field's limit.
                if(jsonObject.has("MaximumLength") && !jsonObject.isNull("MaximumLength")) {
                    int maxLength = jsonObject.getInt("MaximumLength");
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                    holder.textInput.setFilters(FilterArray);
                } else {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(999);
                    holder.textInput.setFilters(FilterArray);
                }

                // An existing value wins over the default. Only a default is written back to the
                // connector, so a blank field gets the default as its stored value too. The
                // watcher created in this bind is attached only after these setText calls, so they
                // do not trigger it.
                if (valueText != null && !valueText.equalsIgnoreCase("null") && !valueText.isEmpty()) {
                    holder.textInput.setText(valueText);
                } else {
                    if (defaultValue == null || defaultValue.equalsIgnoreCase("null") || defaultValue.isEmpty()) {
                        holder.textInput.setText("");
                    } else {
                        holder.textInput.setText(defaultValue);
                        // The stored default is exactly the text the input now shows.
                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), defaultValue);
                    }
                }

                // Setting the type on every bind also resets a number or password type left on a
                // reused input by an earlier bind.
                int typeFlag = InputType.TYPE_CLASS_TEXT;
                if(isPassword) {
                    typeFlag |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                holder.textInput.setInputType(typeFlag);

                // Read-only rows are disabled and drawn in the lighter primary colour; the else
                // branch restores enabled state and normal colour, which a reused holder may have
                // lost earlier.
                if(isReadOnly) {
                    holder.textInput.setEnabled(false);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                } else {
                    holder.textInput.setEnabled(true);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorTextPrimary));
                }

                // Only afterTextChanged does work: it writes the full text to the connector after
                // each change.
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The field name is resolved when the text changes, from the holder's
                        // current layout position, not fixed at bind time.
                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), s.toString());
                    }
                };

                // Each input has one entry, and a later bind replaces it. onViewRecycled
                // removes only the watcher recorded here, so the record must match the listener
                // actually added.
                textWatcherDict.put(holder.textInput, textWatcher);
                holder.textInput.addTextChangedListener(textWatcher);

                if (errorMessage != null && !errorMessage.equalsIgnoreCase("null") && !errorMessage.isEmpty()) {
                    holder.textInput.setError(errorMessage);
                } else {
                    holder.textInput.setError(null);
                }

                // Checked after the read-only step so that it overrides it: without a fragment the
                // row is disabled even when the field is editable.
                if(indexingFragment == null) {
                    holder.textInput.setEnabled(false);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                }

            } else if(holder.getItemViewType() == TYPE_NUMBER) {

                // Number rows follow the text-row steps; they differ only in the keyboard class
                // and password variation.
                if(cc.isRequired(jsonObject)) {
                    holder.textInputWrapper.setHint(displayName + " *");
                } else {
                    holder.textInputWrapper.setHint(displayName);
                }

                // isNull is true both for a missing key and for a JSON null, so an absent
                // MaximumLength also falls back to 999.
                if(!jsonObject.isNull("MaximumLength")) {
                    int maxLength = jsonObject.getInt("MaximumLength");
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                    holder.textInput.setFilters(FilterArray);
                } else {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(999);
                    holder.textInput.setFilters(FilterArray);
                }

                if (valueText != null && !valueText.equalsIgnoreCase("null") && !valueText.isEmpty()) {
                    holder.textInput.setText(valueText);
                } else {
                    if (defaultValue == null || defaultValue.equalsIgnoreCase("null") || defaultValue.isEmpty()) {
                        holder.textInput.setText("");
                    } else {
                        holder.textInput.setText(defaultValue);
                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), defaultValue);
                    }
                }

                // Digits only, with no decimal point or sign; the password variation hides them.
                int typeFlag = InputType.TYPE_CLASS_NUMBER;
                if(isPassword) {
                    typeFlag |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                }

                holder.textInput.setInputType(typeFlag);

                if(isReadOnly) {
                    holder.textInput.setEnabled(false);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                } else {
                    holder.textInput.setEnabled(true);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorTextPrimary));
                }

                // The same write-through watcher as the text row, recorded in textWatcherDict
                // before it is attached.
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), s.toString());
                    }
                };

                textWatcherDict.put(holder.textInput, textWatcher);
                holder.textInput.addTextChangedListener(textWatcher);

                if (errorMessage != null && !errorMessage.equalsIgnoreCase("null") && !errorMessage.isEmpty()) {
                    holder.textInput.setError(errorMessage);
                } else {
                    holder.textInput.setError(null);
                }

                if(indexingFragment == null) {
                    holder.textInput.setEnabled(false);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                }

            } else if(holder.getItemViewType() == TYPE_AMOUNT) {

                // Amount rows also follow the text-row steps, with a signed decimal keyboard and a
                // dedicated watcher.
                if(cc.isRequired(jsonObject)) {
                    holder.textInputWrapper.setHint(displayName + " *");
                } else {
                    holder.textInputWrapper.setHint(displayName);
                }

                if(!jsonObject.isNull("MaximumLength")) {
                    int maxLength = jsonObject.getInt("MaximumLength");
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                    holder.textInput.setFilters(FilterArray);
                } else {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(999);
                    holder.textInput.setFilters(FilterArray);
                }

                if (valueText != null && !valueText.equalsIgnoreCase("null") && !valueText.isEmpty()) {
                    holder.textInput.setText(valueText);
                } else {
                    if (defaultValue == null || defaultValue.equalsIgnoreCase("null") || defaultValue.isEmpty()) {
                        holder.textInput.setText("");
                    } else {
                        holder.textInput.setText(defaultValue);
                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), defaultValue);
                    }
                }

                // The decimal and signed flags let the keyboard offer a point and a minus sign,
                // e.g. for -12.50.
                int typeFlag = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                if(isPassword) {
                    typeFlag |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                }

                holder.textInput.setInputType(typeFlag);

                if(isReadOnly) {
                    holder.textInput.setEnabled(false);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                } else {
                    holder.textInput.setEnabled(true);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorTextPrimary));
                }

                // Unlike the anonymous watchers, DecimalNumberTextWatcher gets the field name
                // resolved here at bind time, together with the connector and the input; it is
                // recorded and attached the same way so onViewRecycled can detach it.
                TextWatcher textWatcher = new DecimalNumberTextWatcher(cc, fieldNames.get(holder.getLayoutPosition()), holder.textInput);
                textWatcherDict.put(holder.textInput, textWatcher);
                holder.textInput.addTextChangedListener(textWatcher);

                if (errorMessage != null && !errorMessage.equalsIgnoreCase("null") && !errorMessage.isEmpty()) {
                    holder.textInput.setError(errorMessage);
                } else {
                    holder.textInput.setError(null);
                }

                if(indexingFragment == null) {
                    holder.textInput.setEnabled(false);
                    holder.textInput.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                }

            } else if(holder.getItemViewType() == TYPE_BOOL) {

                // Bool rows have no hint, so the label carries the display name and the required
                // marker.
                if(cc.isRequired(jsonObject)) {
                    holder.boolText.setText(displayName + " *");
                } else {
                    holder.boolText.setText(displayName);
                }

                // Only a usable current value decides the switch here, and it is not written back.
                if (valueText != null && !valueText.equalsIgnoreCase("null") && !valueText.isEmpty()) {
                    // True if the value equals "true" in any case or contains lower-case "true",
                    // e.g. "TRUE" and "is true" both turn the switch on; "1" or "yes" leave it
                    // off.
                    if(valueText.equalsIgnoreCase(Boolean.toString(true)) || valueText.contains(Boolean.toString(true))) {
                        holder.boolSwitch.setChecked(true);
                    } else {
                        holder.boolSwitch.setChecked(false);
                    }
                } else {
                    // With no current value the switch follows the default, and the result is
                    // written as "true" or "false"; with no usable default "false" is written. So
                    // each bool row bound without a value leaves one in the connector.
                    if (defaultValue != null && !defaultValue.equalsIgnoreCase("null") && !defaultValue.isEmpty()) {
                        if(defaultValue.equalsIgnoreCase(Boolean.toString(true)) || defaultValue.contains(Boolean.toString(true))) {
                            holder.boolSwitch.setChecked(true);
                            cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), Boolean.toString(true));
                        } else {
                            holder.boolSwitch.setChecked(false);
                            cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), Boolean.toString(false));
                        }
                    } else {
                        holder.boolSwitch.setChecked(false);
                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), Boolean.toString(false));
                    }
                }

                // A disabled label takes no taps, so a read-only value is never toggled.
                if(isReadOnly) {
                    holder.boolSwitch.setEnabled(false);
                    holder.boolText.setEnabled(false);
                } else {
                    holder.boolSwitch.setEnabled(true);
                    holder.boolText.setEnabled(true);
                }

                // Taps on the label toggle the switch, store the new state and ask the server to
                // refresh. Setting the listener on each bind replaces the previous one, so the
                // holder carries only the latest.
                holder.boolText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggle runs before isChecked is read, so the stored value is the new
                        // state, e.g. a switch that was off is written as "true".
                        holder.boolSwitch.toggle();
                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), Boolean.toString(holder.boolSwitch.isChecked()));

                        try {
                            // The loading indicator goes on before the request, and every exit
                            // below turns it off again: success, failure, or a JSONException
                            // thrown straight out of updateFieldsFromServer.
                            indexingFragment.toggleLoading(true);
                            cc.updateFieldsFromServer(captureActivity, new ClientConnector.UpdateFieldsFromServerCallback() {
                                @Override
                                public void updateFieldsFromServerCompleted(boolean success, Throwable error) {
                                    // Runs when the connector finishes the refresh; failure only
                                    // shows a Snackbar anchored on this row's view.
                                    if(success) {
                                        try {
                                            // Definitions are re-read from the connector and all
                                            // rows rebound, so every row is redrawn from the
                                            // refreshed definitions; a JSONException while reading
                                            // them only shows the Snackbar.
                                            setFieldDefinitions(captureActivity.getApp().getClientConnector().getFieldDefinitions());
                                            notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                    }

                                    indexingFragment.toggleLoading(false);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                            indexingFragment.toggleLoading(false);
                        }
                    }
                });

                // Bool rows have no error view, so an error turns the label red; otherwise the
                // colours saved at inflation are restored, undoing red left on a reused holder.
                if (errorMessage != null && !errorMessage.equalsIgnoreCase("null") && !errorMessage.isEmpty()) {
                    holder.boolText.setTextColor(ContextCompat.getColor(captureActivity, R.color.red));
                } else {
                    holder.boolText.setTextColor(holder.boolTextColors);
                }

                // As in the other branches this runs last and, without a fragment, disables both
                // switch and label whatever the read-only flag said.
                if(indexingFragment == null) {
                    holder.boolSwitch.setEnabled(false);
                    holder.boolText.setEnabled(false);
                }

            } else if(holder.getItemViewType() == TYPE_DATE) {

                // A fresh Calendar set to now is made on each bind and captured by the picker
                // listener, so the picker opens on the shown date or, if nothing parsed, on today.
                final Calendar calendar = Calendar.getInstance();

                if(cc.isRequired(jsonObject)) {
                    holder.textWrapper.setHint(displayName + " *");
                } else {
                    holder.textWrapper.setHint(displayName);
                }

                // The raw value is shown first and replaced by the short locale date only if
                // toCalendar parses it, so a value that fails to parse stays visible unchanged.
                if (valueText != null && !valueText.equalsIgnoreCase("null") && !valueText.isEmpty()) {
                    holder.text.setText(valueText);

                    // Only the time is copied from the parsed Calendar, so the captured calendar
                    // object stays the one the picker listener reads and changes.
                    try {
                        Calendar cal = toCalendar(valueText);
                        calendar.setTime(cal.getTime());
                        holder.text.setText(formatDisplayDate(calendar));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (defaultValue == null || defaultValue.equalsIgnoreCase("null") || defaultValue.isEmpty()) {
                        holder.text.setText("");
                    } else {
                        holder.text.setText(defaultValue);

                        try {
                            Calendar cal = toCalendar(defaultValue);
                            calendar.setTime(cal.getTime());
                            holder.text.setText(formatDisplayDate(calendar));

                            // A parsed default is stored in formatDatetime's timestamp form, not
                            // as written in the definition; if it fails to parse nothing is stored
                            // and only the raw default is shown.
                            cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), formatDatetime(calendar));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Clickable and enabled are both reset on each bind because the holder may come
                // from a row with the opposite read-only flag.
                if(isReadOnly) {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                    holder.text.setClickable(false);
                    holder.text.setEnabled(false);
                } else {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorTextPrimary));
                    holder.text.setClickable(true);
                    holder.text.setEnabled(true);
                }

                // Read-only rows are disabled above, and no listener is attached for them here.
                if(!isReadOnly) {
                    holder.text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog opens on calendar's year, month and day; Calendar.DATE is
                            // the day of the month.
                            new DatePickerDialog(captureActivity, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Only year, month and day change, so the time of day already
                                    // in calendar is kept and stored with the date. DatePicker
                                    // months are zero-based like Calendar's, so monthOfYear is
                                    // passed through unchanged.
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    holder.text.setText(formatDisplayDate(calendar));
                                    cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), formatDatetime(calendar));

                                    try {
                                        indexingFragment.toggleLoading(true);
                                        cc.updateFieldsFromServer(captureActivity, new ClientConnector.UpdateFieldsFromServerCallback() {
                                            @Override
                                            public void updateFieldsFromServerCompleted(boolean success, Throwable error) {
                                                if(success) {
                                                    try {
                                                        setFieldDefinitions(captureActivity.getApp().getClientConnector().getFieldDefinitions());
                                                        notifyDataSetChanged();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                }

                                                indexingFragment.toggleLoading(false);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                        indexingFragment.toggleLoading(false);
                                    }
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
                        }
                    });
                }

                // setError on the value view shows the connector's message; the else clears one
                // left by an earlier bind.
                if (errorMessage != null && !errorMessage.equalsIgnoreCase("null") && !errorMessage.isEmpty()) {
                    holder.text.setError(errorMessage);
                } else {
                    holder.text.setError(null);
                }

                // Without a fragment the row is greyed, unclickable and disabled, overriding the
                // read-only step above.
                if(indexingFragment == null) {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                    holder.text.setClickable(false);
                    holder.text.setEnabled(false);
                }

            } else if(holder.getItemViewType() == TYPE_DATETIME) {

                // Datetime rows follow the date-row steps but show and pick both the date and the
                // time of day.
                final Calendar calendar = Calendar.getInstance();

                if(cc.isRequired(jsonObject)) {
                    holder.textWrapper.setHint(displayName + " *");
                } else {
                    holder.textWrapper.setHint(displayName);
                }

                // Both branches share one try. The raw text is shown first, so a value that fails
                // to parse stays visible as-is; for a default, nothing is then written to the
                // connector.
                try {
                    // For an existing value nothing is written back, whether it parses or not.
                    if (valueText != null && !valueText.equalsIgnoreCase("null") && !valueText.isEmpty()) {
                        holder.text.setText(valueText);
                        Calendar cal = toCalendar(valueText);
                        calendar.setTime(cal.getTime());
                        holder.text.setText(formatDisplayDatetime(calendar));
                    } else {
                        if (defaultValue == null || defaultValue.equalsIgnoreCase("null") || defaultValue.isEmpty()) {
                            holder.text.setText("");
                        } else {
                            holder.text.setText(defaultValue);
                            Calendar cal = toCalendar(defaultValue);
                            calendar.setTime(cal.getTime());
                            holder.text.setText(formatDisplayDatetime(calendar));

                            cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), formatDatetime(calendar));
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if(isReadOnly) {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                    holder.text.setClickable(false);
                    holder.text.setEnabled(false);
                } else {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorTextPrimary));
                    holder.text.setClickable(true);
                    holder.text.setEnabled(true);
                }

                if(!isReadOnly) {
                    holder.text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new DatePickerDialog(captureActivity, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // The date is set first and the time dialog opens from inside
                                    // this callback, so a value is stored only after both dialogs
                                    // complete. Cancelling the time dialog leaves the new date in
                                    // calendar but writes nothing.
                                    calendar.set(year, monthOfYear, dayOfMonth);

                                    // The time dialog starts at calendar's hour and minute and
                                    // uses the 24-hour clock, the final true.
                                    new TimePickerDialog(captureActivity, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            // Seconds are left alone, so they keep what the parsed
                                            // value or the bind-time clock held and appear in the
                                            // stored timestamp.
                                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            calendar.set(Calendar.MINUTE, minute);

                                            // The row shows the short locale date and time while
                                            // the connector receives formatDatetime's full
                                            // timestamp.
                                            holder.text.setText(formatDisplayDatetime(calendar));
                                            cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), formatDatetime(calendar));

                                            try {
                                                indexingFragment.toggleLoading(true);
                                                cc.updateFieldsFromServer(captureActivity, new ClientConnector.UpdateFieldsFromServerCallback() {
                                                    @Override
                                                    public void updateFieldsFromServerCompleted(boolean success, Throwable error) {
                                                        if(success) {
                                                            try {
                                                                setFieldDefinitions(captureActivity.getApp().getClientConnector().getFieldDefinitions());
                                                                notifyDataSetChanged();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                        }

                                                        indexingFragment.toggleLoading(false);
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                indexingFragment.toggleLoading(false);
                                            }
                                        }
                                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
                        }
                    });
                }

                if (errorMessage != null && !errorMessage.equalsIgnoreCase("null") && !errorMessage.isEmpty()) {
                    holder.text.setError(errorMessage);
                } else {
                    holder.text.setError(null);
                }

                if(indexingFragment == null) {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                    holder.text.setClickable(false);
                    holder.text.setEnabled(false);
                }

            } else if(holder.getItemViewType() == TYPE_LOOKUP) {

                // LookupValues must be present: getJSONArray throws otherwise and the bind stops.
                // The array is captured here for the dialog and its click handler.
                final JSONArray lookupValues = jsonObject.getJSONArray("LookupValues");

                if(cc.isRequired(jsonObject)) {
                    holder.textWrapper.setHint(displayName + " *");
                } else {
                    holder.textWrapper.setHint(displayName);
                }

                // The stored value is shown as-is; it is not matched against LookupValues.
                if (valueText != null && !valueText.equalsIgnoreCase("null") && !valueText.isEmpty()) {
                    holder.text.setText(valueText);
                } else {
                    if (defaultValue == null || defaultValue.equalsIgnoreCase("null") || defaultValue.isEmpty()) {
                        holder.text.setText("");
                    } else {
                        holder.text.setText(defaultValue);
                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), defaultValue);
                    }
                }

                if(isReadOnly) {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                    holder.text.setClickable(false);
                    holder.text.setEnabled(false);
                } else {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorTextPrimary));
                    holder.text.setClickable(true);
                    holder.text.setEnabled(true);
                }

                if(!isReadOnly) {
                    holder.text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap builds a new untitled dialog from dialog_indexing_lookup,
                            // headed by the display name, with a vertical, divided list of the
                            // lookup values.
                            final Dialog dialogLookup = new Dialog(captureActivity);
                            dialogLookup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogLookup.setContentView(R.layout.dialog_indexing_lookup);

                            TextView lookupfor = dialogLookup.findViewById(R.id.lookupfor);
                            lookupfor.setText(displayName);

                            RecyclerView recycler = dialogLookup.findViewById(R.id.recycler);
                            recycler.setHasFixedSize(true);

                            recycler.addItemDecoration(new DividerItemDecoration(captureActivity, LinearLayoutManager.VERTICAL));
                            recycler.setLayoutManager(new LinearLayoutManager(captureActivity));
                            // A new LookupRecyclerAdapter is built for each dialog from the array
                            // captured at bind time.
                            RecyclerView.Adapter adapter = new LookupRecyclerAdapter(lookupValues, captureActivity);
                            recycler.setAdapter(adapter);
                            recycler.addOnItemTouchListener(new RecyclerItemClickListener(captureActivity, recycler, new RecyclerItemClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {

                                    try {
                                        // The tapped position indexes lookupValues directly; the
                                        // entry's Value string is both shown and stored, and a
                                        // missing Value throws and skips the refresh.
                                        String value = lookupValues.getJSONObject(position).getString("Value");
                                        holder.text.setText(value);
                                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), value);

                                        // Same refresh pattern as the bool row: loading on,
                                        // re-read definitions and rebind on success, Snackbar on
                                        // failure, loading off on each path.
                                        indexingFragment.toggleLoading(true);
                                        cc.updateFieldsFromServer(captureActivity, new ClientConnector.UpdateFieldsFromServerCallback() {
                                            @Override
                                            public void updateFieldsFromServerCompleted(boolean success, Throwable error) {
                                                if(success) {
                                                    try {
                                                        setFieldDefinitions(captureActivity.getApp().getClientConnector().getFieldDefinitions());
                                                        notifyDataSetChanged();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                }

                                                indexingFragment.toggleLoading(false);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                        indexingFragment.toggleLoading(false);
                                    }

                                    // Sits after the try/catch, so the dialog closes whether or
                                    // not the value could be read.
                                    dialogLookup.dismiss();
                                }
                            }));

                            dialogLookup.show();
                        }
                    });
                }

                if (errorMessage != null && !errorMessage.equalsIgnoreCase("null") && !errorMessage.isEmpty()) {
                    holder.text.setError(errorMessage);
                } else {
                    holder.text.setError(null);
                }

                if(indexingFragment == null) {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                    holder.text.setClickable(false);
                    holder.text.setEnabled(false);
                }

            } else if(holder.getItemViewType() == TYPE_BARCODE) {

                // Barcode rows share the name/value layout; a tap opens a camera scanner dialog
                // instead of a picker.
                if(cc.isRequired(jsonObject)) {
                    holder.textWrapper.setHint(displayName + " *");
                } else {
                    holder.textWrapper.setHint(displayName);
                }

                // As with lookups, a stored barcode value is shown as raw text.
                if (valueText != null && !valueText.equalsIgnoreCase("null") && !valueText.isEmpty()) {
                    holder.text.setText(valueText);
                } else {
                    if (defaultValue == null || defaultValue.equalsIgnoreCase("null") || defaultValue.isEmpty()) {
                        holder.text.setText("");
                    } else {
                        // A barcode default is only displayed; unlike the other types it is not
                        // written to the connector.
                        holder.text.setText(defaultValue);
                    }
                }

                if(isReadOnly) {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                    holder.text.setClickable(false);
                    holder.text.setEnabled(false);
                } else {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorTextPrimary));
                    holder.text.setClickable(true);
                    holder.text.setEnabled(true);
                }

                if(!isReadOnly) {
                    holder.text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap builds a scanner dialog. resume starts the camera preview,
                            // and decodeContinuous keeps decoding until the dismiss listener below
                            // pauses the view.
                            final Dialog dialogQR = new Dialog(captureActivity);
                            dialogQR.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogQR.setContentView(R.layout.dialog_qr);

                            final DecoratedBarcodeView barcodeView = dialogQR.findViewById(R.id.barcode_scanner);
                            barcodeView.setStatusText("");
                            barcodeView.resume();

                            barcodeView.decodeContinuous(new BarcodeCallback() {
                                @Override
                                public void barcodeResult(BarcodeResult result) {

                                    // A result with text is stored and triggers a server refresh;
                                    // holder.text itself is not set in this callback.
                                    if(result.getText() != null) {
                                        cc.setFieldValue(fieldNames.get(holder.getLayoutPosition()), result.getText());

                                        try {
                                            indexingFragment.toggleLoading(true);
                                            cc.updateFieldsFromServer(captureActivity, new ClientConnector.UpdateFieldsFromServerCallback() {
                                                @Override
                                                public void updateFieldsFromServerCompleted(boolean success, Throwable error) {
                                                    if(success) {
                                                        try {
                                                            setFieldDefinitions(captureActivity.getApp().getClientConnector().getFieldDefinitions());
                                                            notifyDataSetChanged();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                                    }

                                                    indexingFragment.toggleLoading(false);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Snackbar.make(holder.itemView, R.string.error_update_fields_from_server, Snackbar.LENGTH_LONG).show();
                                            indexingFragment.toggleLoading(false);
                                        }
                                    }

                                    // Outside the null check, so the dialog closes after any
                                    // result, with or without text.
                                    dialogQR.dismiss();
                                }

                                @Override
                                public void possibleResultPoints(List<ResultPoint> resultPoints) {

                                }
                            });

                            // The cancel view closes the dialog without storing anything.
                            TextView btnCancel = dialogQR.findViewById(R.id.btnCancel);
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogQR.dismiss();
                                }
                            });

                            // Pausing on dismiss stops scanning however the dialog closes: after a
                            // scan, by the cancel view, or by a back press.
                            dialogQR.setOnDismissListener(new DialogInterface.OnDismissListener(){
                                @Override
                                public void onDismiss(DialogInterface dialog){
                                    barcodeView.pause();
                                }
                            });

                            dialogQR.show();
                        }
                    });
                }

                if (errorMessage != null && !errorMessage.equalsIgnoreCase("null") && !errorMessage.isEmpty()) {
                    holder.text.setError(errorMessage);
                } else {
                    holder.text.setError(null);
                }

                if(indexingFragment == null) {
                    holder.text.setTextColor(ContextCompat.getColor(captureActivity, R.color.colorPrimaryLight));
                    holder.text.setClickable(false);
                    holder.text.setEnabled(false);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Detach the text watcher so a recycled input no longer writes into this field. Not on
    // detach: a cached row scrolled back into view is re-attached without a new bind.
    @Override
    public void onViewRecycled(IndexingRecyclerAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Only text, number and amount rows have a textInput. For other rows it is null,
        // HashMap.get(null) returns null and nothing is removed. The map entry is kept, and the
        // next text-row bind of this input overwrites it.
        if(textWatcherDict.get(holder.textInput) != null) {
            holder.textInput.removeTextChangedListener(textWatcherDict.get(holder.textInput));
        }
    }

    @Override
    public int getItemCount() {
        // One row per definition; after a refresh the count follows the array set by
        // setFieldDefinitions.
        return fieldDefinitions.length();
    }

    @Override
    public int getItemViewType(int position) {

        // TYPE_TEXT is the result when no check matches or the definition cannot be read.
        int type = TYPE_TEXT;
        try {
            JSONObject jsonObject = fieldDefinitions.getJSONObject(position);

            // Checks run in this order and the first match wins, so a definition the connector
            // reports as both string and lookup becomes a text row.
            if(cc.isString(jsonObject)) {
                type = TYPE_TEXT;
            } else if(cc.isNumber(jsonObject)) {
                type = TYPE_NUMBER;
            } else if(cc.isAmount(jsonObject)) {
                type = TYPE_AMOUNT;
            } else if(cc.isBoolean(jsonObject)) {
                type = TYPE_BOOL;
            } else if(cc.isDate(jsonObject)) {
                type = TYPE_DATE;
            } else if(cc.isDatetime(jsonObject)) {
                type = TYPE_DATETIME;
            } else if(cc.isLookup(jsonObject)) {
                type = TYPE_LOOKUP;
            } else if(cc.isBarcode(jsonObject)) {
                type = TYPE_BARCODE;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return type;
    }


    /**
     * Short date in the device locale, used only for display; stored values come from
     * formatDatetime.
     */
    public String formatDisplayDate(Calendar calendar) {
        Date date = calendar.getTime();
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    /**
     * Short date plus short time in the device locale, also display-only.
     */
    public String formatDisplayDatetime(Calendar calendar) {
        Date date = calendar.getTime();
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    /**
     * The Z pattern yields 24 characters: 19 for date and time, then a 5-character offset such as
     * +0530 starting at index 19. Splitting at index 22 and inserting a colon turns +0530 into
     * +05:30. The device's default time zone supplies the offset, and seconds are included.
     */
    public String formatDatetime(Calendar calendar) {
        Date date = calendar.getTime();

        // Locale.US keeps the digits and separators fixed, so the index arithmetic below holds
        // whatever the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String result = simpleDateFormat.format(date);

        result = result.substring(0, 22) + ":" + result.substring(22); //changing +0000 to +00:00

        return result;
    }

    /**
     * Reverses formatDatetime. The character at index 22, the colon of an offset such as +05:30,
     * is cut out so the Z pattern can parse +0530. Input shorter than 23 characters makes
     * substring throw, and that becomes a ParseException at offset 0, which the bind branches
     * catch while keeping the raw text.
     */
    public Calendar toCalendar(String date) throws ParseException {

        Calendar calendar = Calendar.getInstance();

        // Rewrites each "Z" as +00:00, so a UTC value ending in Z gets the same length and layout
        // as one with a numeric offset.
        date = date.replace("Z", "+00:00");
        try {

            // For example, an offset of -03:00 at indices 19 to 24 becomes -0300, shortening the
            // string by one character.
            date = date.substring(0, 22) + date.substring(23);  //to get rid of the ":"

        } catch (IndexOutOfBoundsException e){
            throw new ParseException("Invalid length", 0);
        }

        // A string that still does not match the pattern throws ParseException from parse, which
        // reaches the caller unchanged.
        Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date);
        calendar.setTime(d);

        return calendar;
    }

}

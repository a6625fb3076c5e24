/*
 * Cleans an amount field's text after every edit, then stores the cleaned text as a field value in
 * the ClientConnector under the name given to the constructor.
 */
package com.galrifen.mobilecapture2.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.galrifen.mobilecapture2sdk.ClientConnector;

/**
 * Keeps an amount a signed decimal (leading '-', digits, one '.' or ',') and stores it in the
 * field named at bind time.
 */
public class DecimalNumberTextWatcher implements TextWatcher {
    private ClientConnector cc;
    private String fieldName;

    public DecimalNumberTextWatcher(ClientConnector cc, String fieldName, EditText editText) {
        this.cc = cc;
        this.fieldName = fieldName;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        StringBuilder clean = new StringBuilder();
        boolean hasSeparator = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean separator = c == '.' || c == ',';
            // A '-' is kept only as the first kept character, and only the first '.' or ',' is
            // kept. Example: "-12.5,3-" becomes "-12.53".
            if ((c >= '0' && c <= '9') || (c == '-' && clean.length() == 0) || (separator && !hasSeparator)) {
                hasSeparator |= separator;
                clean.append(c);
            }
        }
        String value = clean.toString();
        // On the nested call the text is already clean, so no further replace happens and the
        // recursion stops after one level.
        if (!value.equals(text)) {
            // Re-enters this method with the cleaned text.
            s.replace(0, s.length(), value);
        }
        cc.setFieldValue(fieldName, value);
    }
}

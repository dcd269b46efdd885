package com.oblato.zozo.common;

import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

import com.oblato.zozo.common.enter.SimpleTextWatcher;

/**
 * Keeps an amount field to a plain decimal number with at most two decimals: "12.345" becomes
 * "12.34", ".5" becomes "0.5" and "05" becomes "5".
 */
public class MoneyInput {

    public static void setPricePoint(final EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int dot = text.indexOf('.');
                if (dot >= 0 && text.length() - dot - 1 > 2) {
                    s.delete(dot + 3, s.length());
                    return;
                }
                if (dot == 0) {
                    s.insert(0, "0");
                    return;
                }
                if (text.length() > 1 && text.charAt(0) == '0' && text.charAt(1) != '.') {
                    s.delete(0, 1);
                }
            }
        });
    }
}

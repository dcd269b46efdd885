package com.oblato.zozo.common;

import android.view.View;
import android.widget.TextView;

import com.oblato.zozo.R;

/**
 * The placeholder of an empty list. With rows it is hidden. Without rows it says "nothing yet"
 * after a successful load, or "load failed, tap to retry" after a failed one; only then does a
 * tap on it call onClick.
 */
public class BlankViewDisplay {

    /**
     * @param count  rows the list holds now
     * @param caller the completion that loaded the rows (not used for the display)
     * @param loadOk whether the last load succeeded
     */
    public static void setBlank(int count, Object caller, boolean loadOk, View blankLayout,
                                View.OnClickListener onClick) {
        if (blankLayout == null) {
            return;
        }
        if (count > 0) {
            blankLayout.setVisibility(View.GONE);
            return;
        }
        blankLayout.setVisibility(View.VISIBLE);
        TextView text = blankLayout instanceof TextView ? (TextView) blankLayout
                : (TextView) blankLayout.findViewById(R.id.blankText);
        if (text != null) {
            text.setText(loadOk ? R.string.blank_no_content : R.string.blank_load_failed);
        }
        if (loadOk) {
            blankLayout.setOnClickListener(null);
            blankLayout.setClickable(false);
        } else {
            blankLayout.setOnClickListener(onClick);
        }
    }
}

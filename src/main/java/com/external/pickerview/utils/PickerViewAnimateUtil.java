/*
 * Maps a gravity constant and an in/out flag to a slide animation resource id. Only Gravity.BOTTOM
 * is mapped, so any other gravity returns -1.
 */
package com.external.pickerview.utils;

import android.view.Gravity;

import com.oblato.zozo.R;

public class PickerViewAnimateUtil {
    public static int getAnimationResource(int gravity, boolean isInAnimation) {
        int resId = INVALID;
        switch (gravity) {
            case Gravity.BOTTOM:
                resId = isInAnimation ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
                break;
        }
        return resId;
    }

    private static final int INVALID = -1;
}

/*
 * Builds a focusable popup sized to its inflated layout that closes on a touch outside it.
 */
package com.oblato.zozo.activity.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;


public class PopupWindowUtils {

    public static PopupWindow createPopupWindow(Activity activity, int resId) {
        LayoutInflater inflater = LayoutInflater.from(activity);			// 加载
        View popupView = inflater.inflate(resId, null);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Gives the popup a background, which older platform versions need before outside touches
        // and the back key will dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

}

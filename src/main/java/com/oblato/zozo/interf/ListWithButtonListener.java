/*
 * List callbacks for an item click, or for a button click that passes the item and an extra data
 * object.
 */
package com.oblato.zozo.interf;

import android.view.View;

public interface ListWithButtonListener {
    public void onItemClick(Object item, View view);
    public void onButtonClick(Object item, Object data);
}

/*
 * Callbacks for a list cell that report an avatar click, a cell click or a long press, each with
 * the item and its view.
 */
package com.oblato.zozo.interf;

import android.view.View;

public interface AvatarListCellListener {
    public void onAvatarClick(Object item, View view);
    public void onCellClick(Object item, View view);
    public void onCellLongPressed(Object item, View view);
}

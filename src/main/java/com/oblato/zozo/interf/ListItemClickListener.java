/*
 * List callbacks for a click or a long press on an item, each passing the item and its view.
 */
package com.oblato.zozo.interf;

import android.view.View;

/**
 * 列表的回调接口
 */

public interface ListItemClickListener {
    public void onItemClick(Object item, View view);
    public void onItemLongPressed(Object item, View view);
}

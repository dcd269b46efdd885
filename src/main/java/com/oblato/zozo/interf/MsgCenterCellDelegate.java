/*
 * Callbacks for a message-center cell: a click on the item, or onRButtonClick, each with its index
 * and item.
 */
package com.oblato.zozo.interf;

public interface MsgCenterCellDelegate {
    public void onItemClick(int index, Object item);
    public void onRButtonClick(int index, Object item);
}

/*
 * Callbacks for an add-friend cell, reporting a click on its button or on its avatar along with
 * the item.
 */
package com.oblato.zozo.interf;

public interface AddFriendCellListener {
    public void onButtonClicked(Object item);
    public void onAvatarClicked(Object item);
}

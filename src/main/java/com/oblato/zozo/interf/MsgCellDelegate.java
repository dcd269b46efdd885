/*
 * Callbacks from a message cell, each given its XMessageModel: an avatar tap and a text double tap
 * with the list position, a media tap with position and view, a notice that the cell was
 * displayed, and a pop-up menu request anchored at a view.
 */
package com.oblato.zozo.interf;

import android.view.View;

import com.oblato.zozo.message.XMessageModel;

public interface MsgCellDelegate {
    public void didSelectedAvatarOnMessage(XMessageModel xMessageModel, int position);
    public void didDoubleSelectedOnTextMessage(XMessageModel xMessageModel, int position);
    public void multiMediaMessageDidSelectedOnMessage(XMessageModel xMessageModel, int position, View view);
    public void onCellDisplayed(XMessageModel xMessageModel);
    public void needPopMenu(XMessageModel xMessageModel, View view);
}

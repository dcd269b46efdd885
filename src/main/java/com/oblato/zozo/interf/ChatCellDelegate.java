/*
 * Callbacks from a chat cell that either ask for a pop-up menu anchored at a view or report a
 * click on the XChatModel.
 */
package com.oblato.zozo.interf;

import android.view.View;

import com.oblato.zozo.message.XChatModel;

public interface ChatCellDelegate {
    public void needPopMenu(XChatModel chat, View anchorView);
    public void didClickCell(XChatModel chat, View view);
}

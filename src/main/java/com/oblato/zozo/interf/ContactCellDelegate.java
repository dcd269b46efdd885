/*
 * Callbacks from a contact cell that report a click on a TContact or ask for a pop-up menu
 * anchored at a view.
 */
package com.oblato.zozo.interf;

import android.view.View;

import com.oblato.zozo.db.entity.TContact;

public interface ContactCellDelegate {
    public void didClicked(TContact tContact, View view);
    public void needPopMenu(TContact tContact, View anchorView);
}

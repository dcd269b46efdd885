/*
 * Stand-in for the Yalantis context-menu library (not served by any registry): a small replacement
 * written from the app's callers. Hears which menu row was tapped.
 */
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemClickListener {
    void onMenuItemClick(View clickedView, int position);
}

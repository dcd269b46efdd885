/*
 * Stand-in for the ConvenientBanner library (not served by any registry): a small replacement
 * written from the app's callers. A Holder makes the view of one banner page and fills it.
 */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

public interface Holder<T> {

    /** Creates the view of one page. */
    View createView(Context context);

    /** Shows data (the page at position) in the view made by createView. */
    void UpdateUI(Context context, int position, T data);
}

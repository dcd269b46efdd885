/*
 * Stand-in for the ConvenientBanner library (not served by any registry): a small replacement
 * written from the app's callers. Called with the page position when a banner page is tapped.
 */
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}

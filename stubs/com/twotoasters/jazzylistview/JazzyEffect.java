/*
 * Stand-in for the JazzyListView library (not served by any registry): a small replacement written
 * from the app's callers. An effect prepares a row that scrolls into view and animates it in.
 */
package com.twotoasters.jazzylistview;

import android.view.View;
import android.view.ViewPropertyAnimator;

public interface JazzyEffect {

    /**
     * Puts a row that is about to scroll into view into its start state (e.g. moved or faded).
     * scrollDirection is 1 when the list scrolls down (new rows at the bottom), -1 when up.
     */
    void initView(View item, int position, int scrollDirection);

    /**
     * Adds to animator what brings the row from its start state to its normal state.
     */
    void setupAnimation(View item, int position, int scrollDirection, ViewPropertyAnimator animator);
}

package com.external.tagview;

/**
 * Callback run when the user deletes a tag (i.e when the small 'x' in the corner is clicked).
 */
public interface OnTagDeleteListener {

    /**
     * Passes both the deleted tag and its position at deletion time.
     */
    void onTagDeleted(Tag tag, int position);
}

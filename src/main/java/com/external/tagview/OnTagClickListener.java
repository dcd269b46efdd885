package com.external.tagview;

/**
 * Callback run when the user clicks a tag.
 */
public interface OnTagClickListener {

    /**
     * Passes both the tag and its position, so callers need no lookup.
     */
    void onTagClick(Tag tag, int position);
}

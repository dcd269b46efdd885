/*
 * Stand-in for the vendored TagView library's Tag (its sources are not in the tree): a small
 * replacement written from the app's callers. One tag: its text and the public style fields that
 * callers set before TagView.addTag (sizes in dp, colours as ARGB ints).
 */
package com.external.tagview;

import android.graphics.Color;

public class Tag {

    public String text;
    public int tagTextColor = Color.rgb(0x33, 0x33, 0x33);
    public int layoutColor = Color.rgb(0xee, 0xee, 0xee);
    public int layoutColorPress = Color.rgb(0xcc, 0xcc, 0xcc);
    public int layoutBorderColor = Color.rgb(0xcc, 0xcc, 0xcc);
    public float layoutBorderSize = 0f;
    public float radius = 4f;
    public boolean isDeletable = false;
    public int deleteIndicatorColor = Color.rgb(0x66, 0x66, 0x66);

    public Tag(String text) {
        this.text = text;
    }
}

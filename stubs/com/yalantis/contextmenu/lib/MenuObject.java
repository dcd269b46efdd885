/*
 * Stand-in for the Yalantis context-menu library (not served by any registry): a small replacement
 * written from the app's callers. One menu row: title, icon, background and divider colour.
 */
package com.yalantis.contextmenu.lib;

public class MenuObject {

    private String mTitle;
    private int mResource;
    private int mBgResource;
    private int mDividerColor = Integer.MAX_VALUE;

    public MenuObject(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setResource(int resource) {
        mResource = resource;
    }

    public int getResource() {
        return mResource;
    }

    public void setBgResource(int bgResource) {
        mBgResource = bgResource;
    }

    public int getBgResource() {
        return mBgResource;
    }

    public void setDividerColor(int dividerColor) {
        mDividerColor = dividerColor;
    }

    public int getDividerColor() {
        return mDividerColor;
    }
}

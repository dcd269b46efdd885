/*
 * Stand-in for the Yalantis context-menu library (not served by any registry): a small replacement
 * written from the app's callers. What the menu shows and how.
 */
package com.yalantis.contextmenu.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Not Parcelable here, unlike the library's MenuParams, so it cannot be put into a fragment's
 * arguments.
 */
public class MenuParams {

    private int mActionBarSize;
    private List<MenuObject> mMenuObjects = new ArrayList<MenuObject>();
    private boolean mClosableOutside;
    private boolean mClipToPadding = true;
    private long mAnimationDuration = 100;

    public void setActionBarSize(int actionBarSize) {
        mActionBarSize = actionBarSize;
    }

    public int getActionBarSize() {
        return mActionBarSize;
    }

    public void setMenuObjects(List<MenuObject> menuObjects) {
        mMenuObjects = menuObjects;
    }

    public List<MenuObject> getMenuObjects() {
        return mMenuObjects;
    }

    public void setClosableOutside(boolean closableOutside) {
        mClosableOutside = closableOutside;
    }

    public boolean isClosableOutside() {
        return mClosableOutside;
    }

    public void setClipToPadding(boolean clipToPadding) {
        mClipToPadding = clipToPadding;
    }

    public boolean isClipToPadding() {
        return mClipToPadding;
    }

    public void setAnimationDuration(long animationDuration) {
        mAnimationDuration = animationDuration;
    }

    public long getAnimationDuration() {
        return mAnimationDuration;
    }
}
